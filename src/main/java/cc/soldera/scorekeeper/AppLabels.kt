/*
 * Holds the app's reusable Compose slot content (button labels, dialog titles and body text, and
 * toolbar icons) as lambdas on one object, so screens pass a shared reference instead of writing
 * the Text or Icon inline. Two shapes are used: lambdas with a RowScope receiver fit Row-based
 * content slots such as a Material3 Button's content, and plain () -> Unit lambdas fit title, text
 * and icon slots. The object keeps no state. Only backToGameIcon reads the theme; the others carry
 * fixed text, sizes or weights.
 */
@file:Suppress("ktlint")

package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As an object, each lambda is built once when the object is first accessed, so every call site
 * receives the same instance on every recomposition.
 */
internal object AppLabels {
    /**
     * The RowScope receiver only restricts where this can be passed. Text ignores the scope, so
     * the label looks the same in any Row-based slot.
     */
    internal val continueCheckLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续核对")
        }
    internal val closeLinkLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("关闭此链接")
        }
    /**
     * With no receiver, this fits a slot typed as () -> Unit, such as a dialog title.
     */
    internal val pendingLinkTitle: @Composable () -> Unit =
        @Composable {
            Text("有链接待核对")
        }
    /**
     * The contentDescription is what accessibility services read. With no size modifier, the icon
     * keeps Icon's default size.
     */
    internal val rulesHelpIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = "规则帮助"
            )
        }
    internal val gotItLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("知道了")
        }
    internal val unfinishedOperationTitle: @Composable () -> Unit =
        @Composable {
            Text("操作未完成")
        }
    internal val createTeamBoldLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // This label shares its text with createTeamLabel but is SemiBold. Merging the two
            // would change one button's weight.
            Text(
                text = "创建球队",
                fontWeight = FontWeight.SemiBold
            )
        }
    /**
     * Only the font size is overridden. Colour and other style come from the surrounding text
     * style of the slot it is placed in.
     */
    internal val practiceLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "练习记分",
                fontSize = 12.sp
            )
        }
    /**
     * This uses the same glyph as gameMenuIcon but is smaller and has its own description, so the
     * two are kept as separate fields.
     */
    internal val gameActionsIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = "比赛操作",
                modifier = Modifier.size(18.dp)
            )
        }
    internal val deleteGameLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("删除这场比赛")
        }
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    /**
     * This title pairs with deleteGameText as the two parts of one confirmation dialog. Cancel and
     * confirm buttons are supplied separately.
     */
    internal val deleteGameTitle: @Composable () -> Unit =
        @Composable {
            Text("删除比赛记录？")
        }
    internal val deleteGameText: @Composable () -> Unit =
        @Composable {
            Text("这场本机比赛及现场记录会永久删除，此操作无法撤销。")
        }
    internal val createTeamLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("创建球队")
        }
    internal val fillSampleRosterLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("填入示例名单")
        }
    internal val startGameLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("确认开赛")
        }
    internal val keepEditingLineupLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续设置阵容")
        }
    internal val confirmLineupsTitle: @Composable () -> Unit =
        @Composable {
            Text("确认双方先发阵容")
        }
    /**
     * The tint is read from MaterialTheme when this lambda is invoked, so the icon follows
     * whatever theme encloses it. The other icons here set no tint and use Icon's default.
     */
    internal val backToGameIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回比赛",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    internal val liveShareIcon: @Composable () -> Unit =
        @Composable {
            // The toolbar icons here use 21.dp, while gameActionsIcon uses 18.dp.
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = "文字直播与分享",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val posterIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AddCircle,
                contentDescription = "比赛宣传海报",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val correctionIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "纠正记录",
                modifier = Modifier.size(21.dp)
            )
        }
    /**
     * This combines the small 12.sp size used by practiceLabel with the SemiBold weight used by
     * createTeamBoldLabel.
     */
    internal val resultsLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "比赛结果",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    /**
     * This is the larger menu variant at toolbar size, matching liveShareIcon, posterIcon and
     * correctionIcon.
     */
    internal val gameMenuIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = "比赛菜单",
                modifier = Modifier.size(21.dp)
            )
        }
    /**
     * At 11.sp, this is the smallest text size set in this object.
     */
    internal val swapHomeAwayLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "互换先攻／后攻",
                fontSize = 11.sp
            )
        }
}
