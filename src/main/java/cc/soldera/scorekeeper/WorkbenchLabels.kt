package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each label lambda is built once when this object loads, and every use gets that same
 * instance, so callers never allocate a new lambda per composition.
 */
object WorkbenchLabels {
    internal val adjustLabel: @Composable RowScope.() -> Unit = {
        Text(text = "调整", fontSize = 12.sp)
    }

    internal val allEntriesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "全部", fontSize = 12.sp)
    }
}
