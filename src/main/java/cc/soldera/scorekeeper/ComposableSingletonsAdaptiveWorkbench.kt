package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * Each label lambda is built once when this object loads, and each getter returns that same
 * instance, so callers never allocate a new lambda per composition.
 */
object `ComposableSingletons$AdaptiveWorkbenchKt` {
    /**
     * The first argument is this lambda's key and must not repeat within the object.
     */
    private val `lambda$1354405523`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1354405523,
        false,
        @Composable { _: RowScope ->
            Text(text = "调整", fontSize = 12.sp)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$21712350`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        21712350,
        false,
        @Composable { _: RowScope ->
            Text(text = "全部", fontSize = 12.sp)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal fun `getLambda$1354405523`(): Function3<RowScope, Composer, Int, Unit> = `lambda$1354405523`

    internal fun `getLambda$21712350`(): Function3<RowScope, Composer, Int, Unit> = `lambda$21712350`
}
