/*
 * Holds fixed labels, messages and one icon as composable lambdas that call sites pass straight
 * into slot parameters. The receiver of each lambda decides where it fits: RowScope ones suit
 * row-based slots such as button content, ColumnScope ones emit several stacked Text lines, and
 * ones with no receiver suit plain slots such as dialog titles or placeholders. Nothing is stored
 * or shared; each lambda only emits Text or Icon when invoked during composition.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a singleton object, each lambda is created once and the same instance is reused on every
 * recomposition; internal keeps it inside this module.
 */
internal object StatisticsLabels {
    val saveToFileLabel: @Composable RowScope.() -> Unit = { Text("\u4fdd\u5b58\u5230\u6587\u4ef6") }

    val systemShareLabel: @Composable RowScope.() -> Unit = { Text("\u7cfb\u7edf\u5206\u4eab") }

    val gotItLabel: @Composable RowScope.() -> Unit = { Text("\u77e5\u9053\u4e86") }

    /**
     * This one has no receiver, unlike the button labels, so it fits slots that take a plain
     * composable.
     */
    val exportUnfinishedTitle: @Composable () -> Unit = { Text("\u5bfc\u51fa\u672a\u5b8c\u6210") }

    val doneLabel: @Composable RowScope.() -> Unit = { Text("\u5b8c\u6210") }

    val savedLabel: @Composable () -> Unit = { Text("\u5df2\u4fdd\u5b58") }

    val noTeamsMessage: @Composable ColumnScope.() -> Unit = {
        Text("还没有球队", fontWeight = FontWeight.Bold)
        Text("先在球队页面创建球队并添加球员。")
    }

    val teamFilterGamesLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u7b5b\u9009\u6bd4\u8d5b",
            fontSize = 13.sp,
        )
    }

    val restoreAllGamesLabel: @Composable RowScope.() -> Unit = { Text("恢复全部比赛") }

    val playerSearchPlaceholder: @Composable () -> Unit = { Text("搜索姓名、英文名或背号") }

    /**
     * The second, smaller line at 12.sp points the user to clearing the search or turning off the
     * records-only toggle.
     */
    val noMatchingPlayersMessage: @Composable ColumnScope.() -> Unit = {
        Text("没有符合条件的球员")
        Text("可清空搜索或关闭“仅显示有记录球员”。", fontSize = 12.sp)
    }

    val teamSelectAllLabel: @Composable RowScope.() -> Unit = { Text("\u5168\u9009") }

    val teamClearLabel: @Composable RowScope.() -> Unit = { Text("\u6e05\u9664") }

    /**
     * This uses the same escaped text and size as teamFilterGamesLabel, and only the SemiBold
     * weight differs, so editing one leaves the other unchanged.
     */
    val playerFilterGamesLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u7b5b\u9009\u6bd4\u8d5b",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    val selectAllLabel: @Composable RowScope.() -> Unit = { Text("全选") }

    val clearLabel: @Composable RowScope.() -> Unit = { Text("清除") }

    val noPlayerGamesMessage: @Composable ColumnScope.() -> Unit = {
        Text("这个范围还没有该球员的已结束比赛")
        Text("可切换个人年度或比赛模式。", fontSize = 12.sp)
    }

    val viewGameLabel: @Composable RowScope.() -> Unit = { Text("\u67e5\u770b\u6bd4\u8d5b") }

    /**
     * The escaped text is identical to teamSelectAllLabel, but this is kept as its own value, so
     * the player and team labels can change independently.
     */
    val playerSelectAllLabel: @Composable RowScope.() -> Unit = { Text("\u5168\u9009") }

    val playerClearLabel: @Composable RowScope.() -> Unit = { Text("\u6e05\u9664") }

    /**
     * This is the same first line as noPlayerGamesMessage, but without the hint line.
     */
    val noPlayerGamesShortMessage: @Composable ColumnScope.() -> Unit = { Text("这个范围还没有该球员的已结束比赛") }

    /**
     * The contentDescription reuses the escaped text of statsInfoTitle. The tint is read from the
     * theme during composition, so it follows the active color scheme.
     */
    val statsInfoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = "\u7edf\u8ba1\u53e3\u5f84",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val statsInfoTitle: @Composable () -> Unit = { Text("\u7edf\u8ba1\u53e3\u5f84") }

    /**
     * This is a single Text, and the \n\n pairs make the blank lines between rules. As an example
     * of the innings rule, 6.2 means six innings plus two outs.
     */
    val statsInfoText: @Composable () -> Unit = {
        Text("仅统计已结束的本队比赛，按比赛日期归入年度。观赛和练习不计入。\n\nERA 按 7 局计算。局数的小数位表示出局数，0.1 为 1 人出局。\n\n守备率 =（刺杀 + 助杀）÷ 守备机会；DP 为球员参与次数。\n\n“—”表示缺少计算该比率所需的记录。")
    }

    val statsInfoDoneLabel: @Composable RowScope.() -> Unit = { Text("\u5b8c\u6210") }
}
