/*
 * Supplies fixed button labels for the shared matches screen as composable lambdas, each of which
 * draws one Text with a hard-coded Chinese string. Because of the RowScope receiver, callers can
 * pass these values straight in as a Material 3 button's content.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label content for the shared matches screen.
internal object SharedMatchesLabels {

    /**
     * Each label is a val on an object, so a single lambda instance is created once and reused
     * wherever it is passed.
     */
    internal val viewSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "查看比赛与观看设置")
    }

    internal val historyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "查看比赛历史与纠错记录")
    }

    internal val continueResultLabel: @Composable RowScope.() -> Unit = {
        Text(text = "续取结果")
    }

    internal val keepPendingReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "保留为待核对")
    }

    internal val shareLiveLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "分享实时观赛链接")
    }

    internal val closeLiveStreamLabel: @Composable RowScope.() -> Unit = {
        Text(text = "关闭实时直播")
    }

    internal val shareHistoryLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "分享历史观赛链接")
    }

    internal val getWebLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取得我的网页观看链接")
    }

    internal val inviteViewerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "邀请一名外部观看者")
    }

    internal val revokeViewerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "撤销此人观看")
    }

    internal val shareUnexpiredLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "分享尚未到期的直播链接")
    }

    /**
     * The cancel and confirm labels use generic wording, unlike the action-specific labels above
     * them.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "确认")
    }

    internal val shareLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "分享链接")
    }

    internal val copyLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "复制链接")
    }

    /**
     * Like every label here, this body ignores its RowScope receiver and only emits its Text.
     */
    internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text(text = "用浏览器打开")
    }
}
