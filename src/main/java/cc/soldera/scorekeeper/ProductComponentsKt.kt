package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Uses the Unicode minus sign, not an ASCII hyphen, at the same size as "+".
 */
private val decrementLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("−", fontSize = 22.sp)
}

private val incrementLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("+", fontSize = 22.sp)
}
