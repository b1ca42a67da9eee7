/*
 * Holds fixed Chinese text labels for the team archive screens as composable lambdas, so callers
 * can pass them straight into content slots. Labels with a RowScope receiver fit row-based slots
 * such as a Material3 Button's content, while the receiverless ones fit plain slots such as a
 * dialog title.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TeamArchiveLabels {
    internal val readOnlyArchiveLabel: @Composable (RowScope.() -> Unit) = {
        Text("球队完整档案（只读）")
    }

    internal val doneLabel: @Composable (RowScope.() -> Unit) = {
        Text("完成")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val previousPageLabel: @Composable (RowScope.() -> Unit) = {
        Text("上一页")
    }

    internal val nextPageLabel: @Composable (RowScope.() -> Unit) = {
        Text("下一页")
    }

    /**
     * Unlike the button labels, this lambda has no RowScope receiver, so it fits title slots that
     * take a plain composable.
     */
    internal val teamArchiveTitle: @Composable (() -> Unit) = {
        Text("球队档案")
    }

    internal val saveReadOnlyArchiveLabel: @Composable (RowScope.() -> Unit) = {
        Text("保存只读档案")
    }

    internal val saveRawFileLabel: @Composable (RowScope.() -> Unit) = {
        Text("保存原始 .bmteam 文件")
    }

    internal val viewPitchHistoryLabel: @Composable (RowScope.() -> Unit) = {
        Text("查看逐球与更正历史")
    }

    // Title of the confirmation dialog for saving the read-only archive
    internal val saveReadOnlyArchiveTitle: @Composable (() -> Unit) = {
        Text("保存只读球队档案？")
    }
}
