/*
 * Keeps the game set-up screen's fixed Chinese texts as composable lambdas held once in an object;
 * @JvmField exposes each one as a plain static field with no getter.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GameSetupLabels {
    @JvmField
    val replaceRosterLabel: @Composable (RowScope.() -> Unit) = { Text("替换名单") }

    @JvmField
    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

    @JvmField
    val replaceRosterTitle: @Composable () -> Unit = { Text("替换为示例名单？") }

    /**
     * The count of 10 exists only in this text; nothing in this object fills a roster.
     */
    @JvmField
    val replaceRosterText: @Composable () -> Unit = { Text("当前填写的对方球员名单将被替换为 10 位示例球员。") }

    @JvmField
    val opponentNameLabel: @Composable () -> Unit = { Text("对手名称") }

    @JvmField
    val fillSampleRosterLabel: @Composable (RowScope.() -> Unit) = { Text("填入示例名单") }

    @JvmField
    val localOnlyLabel: @Composable (RowScope.() -> Unit) = { Text("仅本机保留") }

    @JvmField
    val chooseLaterLabel: @Composable (RowScope.() -> Unit) = { Text("赛后再选") }

    /**
     * Takes a composable content lambda and draws nothing, never calling it.
     */
    @JvmField
    val ignoreContent: @Composable (() -> Unit) -> Unit = {}

    @JvmField
    val searchTeamLabel: @Composable () -> Unit = { Text("搜索队名") }

    @JvmField
    val newOpponentLabel: @Composable () -> Unit = { Text("新建对手") }
}
