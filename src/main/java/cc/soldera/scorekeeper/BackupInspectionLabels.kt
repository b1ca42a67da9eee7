/*
 * Holds the backup-inspection screens' fixed Chinese texts as composable lambdas, each drawing one
 * Text; because they live once in an object, every use passes the same lambda instance.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackupInspectionLabels {
    val importResultTitle: @Composable () -> Unit = {
        Text(text = "导入结果")
    }

    val backupCheckTitle: @Composable () -> Unit = {
        Text(text = "备份核验")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton,
     * while the plain () -> Unit values match title or text slots.
     */
    val rosterImportCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val confirmRosterImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "确认导入名单")
    }

    val importGamesTitle: @Composable () -> Unit = {
        Text(text = "导入比赛及原始来源？")
    }

    val confirmImportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "确认导入")
    }

    val rosterOnlyTitle: @Composable () -> Unit = {
        Text(text = "仅导入球队名单？")
    }

    val rosterOnlyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val rosterOnlyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "仅导入名单")
    }

    /**
     * Three separate cancel labels draw the same 取消 text, so changing one leaves the others as
     * they are.
     */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = "完成")
    }

    val gameImportCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val importGamesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "导入比赛及来源")
    }
}
