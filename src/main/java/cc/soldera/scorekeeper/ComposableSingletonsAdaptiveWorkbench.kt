package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each label lambda is built once when this object loads, and each getter returns that same
 * instance, so callers never allocate a new lambda per composition.
 */
object `ComposableSingletons$AdaptiveWorkbenchKt` {
    private val `lambda$1354405523`: @Composable RowScope.() -> Unit = {
        Text(text = "调整", fontSize = 12.sp)
    }

    private val `lambda$21712350`: @Composable RowScope.() -> Unit = {
        Text(text = "全部", fontSize = 12.sp)
    }

    internal fun `getLambda$1354405523`(): @Composable RowScope.() -> Unit = `lambda$1354405523`

    internal fun `getLambda$21712350`(): @Composable RowScope.() -> Unit = `lambda$21712350`
}
