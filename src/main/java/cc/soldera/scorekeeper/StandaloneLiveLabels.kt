/*
 * Holds fixed composable lambdas that each show one Chinese text label. Being vals of an object,
 * each lambda is a single shared instance that callers can reuse instead of building a new one.
 * The first five take a RowScope receiver, which fits button content.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("LocalVariableName", "FunctionName")
object StandaloneLiveLabels {
    internal val startLiveLabel: @Composable() (RowScope.() -> Unit) = {
        Text("开启文字直播")
    }

    internal val shareWatchLinkLabel: @Composable() (RowScope.() -> Unit) = {
        Text("分享观赛链接")
    }

    internal val retrySyncLabel: @Composable() (RowScope.() -> Unit) = {
        Text("立即重试同步")
    }

    internal val closeLiveLabel: @Composable() (RowScope.() -> Unit) = {
        Text("关闭直播")
    }

    internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
        Text("取消")
    }

    /**
     * These two have no RowScope receiver, so they fit slots that take a plain composable, such as
     * a dialog's title or body text.
     */
    internal val closeLiveTitle: @Composable() (() -> Unit) = {
        Text("关闭文字直播")
    }

    /**
     * The text says closing makes the old link stop working and deletes the cloud live data, while
     * the local game is kept.
     */
    internal val closeLiveText: @Composable() (() -> Unit) = {
        Text("旧链接将失效，云端直播资料删除；本地比赛保留。")
    }
}
