package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label content for the shared matches screen.
internal object ComposableSingletonsSharedMatchesScreen {

    /**
     * Each label is a RowScope content lambda, the shape of a Material 3 Button's content slot, so
     * it can be passed straight in as that slot. Kept as vals, every call site gets the same
     * instance on each recomposition. The texts are literal strings, so they stay the same
     * whatever the device locale.
     */
    internal val lambda_viewSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "查看比赛与观看设置")
    }

    internal val lambda_historyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "查看比赛历史与纠错记录")
    }

    internal val lambda_continueResult: @Composable RowScope.() -> Unit = {
        Text(text = "续取结果")
    }

    internal val lambda_keepPendingReview: @Composable RowScope.() -> Unit = {
        Text(text = "保留为待核对")
    }

    internal val lambda_shareLiveLink: @Composable RowScope.() -> Unit = {
        Text(text = "分享实时观赛链接")
    }

    internal val lambda_closeLiveStream: @Composable RowScope.() -> Unit = {
        Text(text = "关闭实时直播")
    }

    internal val lambda_shareHistoryLink: @Composable RowScope.() -> Unit = {
        Text(text = "分享历史观赛链接")
    }

    internal val lambda_getWebLink: @Composable RowScope.() -> Unit = {
        Text(text = "取得我的网页观看链接")
    }

    internal val lambda_inviteViewer: @Composable RowScope.() -> Unit = {
        Text(text = "邀请一名外部观看者")
    }

    internal val lambda_revokeViewer: @Composable RowScope.() -> Unit = {
        Text(text = "撤销此人观看")
    }

    internal val lambda_shareUnexpiredLink: @Composable RowScope.() -> Unit = {
        Text(text = "分享尚未到期的直播链接")
    }

    internal val lambda_cancel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val lambda_confirm: @Composable RowScope.() -> Unit = {
        Text(text = "确认")
    }

    internal val lambda_shareLink: @Composable RowScope.() -> Unit = {
        Text(text = "分享链接")
    }

    internal val lambda_copyLink: @Composable RowScope.() -> Unit = {
        Text(text = "复制链接")
    }

    internal val lambda_openInBrowser: @Composable RowScope.() -> Unit = {
        Text(text = "用浏览器打开")
    }
}
