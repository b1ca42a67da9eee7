package cc.soldera.scorekeeper

import android.graphics.Bitmap
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density

suspend fun scrollToSelectedRule(
    image: Bitmap?,
    selected: RuleMatch?,
    metadata: RulePage?,
    density: Density,
    vertical: ScrollState,
    pageWidth: Float,
) {
    if (image == null || selected == null || metadata == null) return

    val heightPx = with(density) { pageWidth.dp.toPx() } * image.height / image.width
    // Converts the line's bottom-origin y into its top edge's distance from the page top, in
    // displayed pixels.
    val top = heightPx * (metadata.height - selected.line.y - selected.line.height) / metadata.height
    // Leaves 80 pixels above the line, clamped to the scroll range.
    vertical.scrollTo((top - 80f).toInt().coerceIn(0, vertical.maxValue))
}
