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
 * Each value is a fixed composable lambda that captures no state, so one shared instance is passed
 * on every recomposition and callers receiving it can skip work. Anything needing runtime data
 * must be a parameter where it is used, not a capture here.
 */
internal object MainActivityComposableSingletons {
    /**
     * The RowScope receiver lets these lambdas fill slots whose content is laid out in a row, such
     * as button content. The plain () -> Unit ones fit slots without a receiver.
     */
    internal val lambda1146067377: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续核对")
        }
    internal val lambda2037141999: @Composable RowScope.() -> Unit =
        @Composable {
            Text("关闭此链接")
        }
    internal val lambda1782038006: @Composable () -> Unit =
        @Composable {
            Text("有链接待核对")
        }
    internal val lambda1762878867: @Composable () -> Unit =
        @Composable {
            // The content description is what screen readers announce for this icon button, so
            // keep it even though nothing is drawn as text.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = "规则帮助"
            )
        }
    internal val lambda92779757: @Composable RowScope.() -> Unit =
        @Composable {
            Text("知道了")
        }
    internal val lambda436728410: @Composable () -> Unit =
        @Composable {
            Text("操作未完成")
        }
    internal val lambda799063346: @Composable RowScope.() -> Unit =
        @Composable {
            // This label shares its text with lambda906496866 but is SemiBold. Merging the two
            // would change one button's weight.
            Text(
                text = "创建球队",
                fontWeight = FontWeight.SemiBold
            )
        }
    internal val lambda2091764761: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "练习记分",
                fontSize = 12.sp
            )
        }
    internal val lambda452171138: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = "比赛操作",
                modifier = Modifier.size(18.dp)
            )
        }
    internal val lambda1214941844: @Composable RowScope.() -> Unit =
        @Composable {
            Text("删除这场比赛")
        }
    internal val lambda1632830546: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    internal val lambda970082259: @Composable () -> Unit =
        @Composable {
            Text("删除比赛记录？")
        }
    internal val lambda1386345740: @Composable () -> Unit =
        @Composable {
            Text("这场本机比赛及现场记录会永久删除，此操作无法撤销。")
        }
    internal val lambda906496866: @Composable RowScope.() -> Unit =
        @Composable {
            Text("创建球队")
        }
    internal val lambda582212401: @Composable RowScope.() -> Unit =
        @Composable {
            Text("填入示例名单")
        }
    internal val lambda1165049566: @Composable RowScope.() -> Unit =
        @Composable {
            Text("确认开赛")
        }
    internal val lambda2113101532: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续设置阵容")
        }
    internal val lambda1630093911: @Composable () -> Unit =
        @Composable {
            Text("确认双方先发阵容")
        }
    internal val lambda1134880249: @Composable () -> Unit =
        @Composable {
            // The theme colour is read when this runs, not when the object is created, so the tint
            // follows theme changes despite the lambda being shared.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回比赛",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    internal val lambda1793662452: @Composable () -> Unit =
        @Composable {
            // The toolbar icons here use 21.dp, while lambda452171138 uses 18.dp.
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = "文字直播与分享",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val lambda2081507723: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AddCircle,
                contentDescription = "比赛宣传海报",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val lambda1865110096: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "纠正记录",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val lambda1571621560: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "比赛结果",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    internal val lambda2114993729: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = "比赛菜单",
                modifier = Modifier.size(21.dp)
            )
        }
    internal val lambda1969615151: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "互换先攻／后攻",
                fontSize = 11.sp
            )
        }
}
