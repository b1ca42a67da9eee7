package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once when this object initializes, so slots given these values receive
 * the same instance on every recomposition.
 */
object `ComposableSingletons$TeamArchiveLibraryKt` {
    /**
     * RowScope receivers fit row-based content slots such as Button's; plain lambdas fit title
     * slots.
     */
    internal val `lambda$1200412202`: @Composable (RowScope.() -> Unit) = {
        Text("球队完整档案（只读）")
    }

    internal val `lambda$918440769`: @Composable (RowScope.() -> Unit) = {
        Text("完成")
    }

    internal val `lambda$241317685`: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val `lambda$-487801709`: @Composable (RowScope.() -> Unit) = {
        Text("上一页")
    }

    internal val `lambda$1491984060`: @Composable (RowScope.() -> Unit) = {
        Text("下一页")
    }

    internal val `lambda$-1904451494`: @Composable (() -> Unit) = {
        Text("球队档案")
    }

    internal val `lambda$-407275085`: @Composable (RowScope.() -> Unit) = {
        Text("保存只读档案")
    }

    internal val `lambda$-884166333`: @Composable (RowScope.() -> Unit) = {
        Text("保存原始 .bmteam 文件")
    }

    internal val `lambda$-1933592573`: @Composable (RowScope.() -> Unit) = {
        Text("查看逐球与更正历史")
    }

    // Title of the confirmation dialog for saving the read-only archive
    internal val `lambda$-775430790`: @Composable (() -> Unit) = {
        Text("保存只读球队档案？")
    }
}
