/*
 * Provides one RowScope composable label as a reusable value.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Sets white 12 sp text explicitly instead of inheriting the color and size from the surrounding
 * theme.
 */
internal val LaunchSkipLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u8df3\u8fc7",
        color = Color.White,
        fontSize = 12.sp,
    )
}
