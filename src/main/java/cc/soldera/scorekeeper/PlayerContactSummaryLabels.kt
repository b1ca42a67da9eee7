/*
 * A file-private RowScope label reading "done", for a button's content slot.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val doneLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("完成")
}
