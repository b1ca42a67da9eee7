/*
 * Holds two fixed Chinese-text composable lambdas with a RowScope receiver, so callers can pass
 * them wherever a RowScope content slot is expected.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ObservationEditorLabels {
    /**
     * Both labels use the same 12.sp size, so changing only one makes them render at different
     * sizes.
     */
    val undoLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "撤回",
            fontSize = 12.sp,
        )
    }

    val clearLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "清除",
            fontSize = 12.sp,
        )
    }
}
