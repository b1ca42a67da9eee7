package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The backticked object and property names break package and property naming rules, so the
 * suppression keeps lint from flagging them.
 */
@Suppress("PackageName", "ktlint:standard:property-naming")
internal object `ComposableSingletons$BackupInspectionKt` {
    /**
     * Each label lambda is stored in a val, so the same instance is reused on every recomposition
     * rather than allocated anew.
     */
    val `lambda$-1893904075`: @Composable () -> Unit = {
        Text(text = "导入结果")
    }

    val `lambda$-1515836930`: @Composable () -> Unit = {
        Text(text = "备份核验")
    }

    /**
     * The RowScope receiver lets these lambdas fill only slots that supply a row scope.
     */
    val `lambda$-964858844`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val `lambda$652581606`: @Composable RowScope.() -> Unit = {
        Text(text = "确认导入名单")
    }

    val `lambda$1007113654`: @Composable () -> Unit = {
        Text(text = "导入比赛及原始来源？")
    }

    val `lambda$-1102829539`: @Composable RowScope.() -> Unit = {
        Text(text = "确认导入")
    }

    val `lambda$-1030137153`: @Composable () -> Unit = {
        Text(text = "仅导入球队名单？")
    }

    val `lambda$-684940837`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val `lambda$1735130815`: @Composable RowScope.() -> Unit = {
        Text(text = "仅导入名单")
    }

    val `lambda$-621829010`: @Composable RowScope.() -> Unit = {
        Text(text = "完成")
    }

    val `lambda$898042745`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val `lambda$-413887160`: @Composable RowScope.() -> Unit = {
        Text(text = "导入比赛及来源")
    }
}
