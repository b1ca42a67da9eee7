/*
 * Scrolls the displayed rule page to a matched line, returning early while the image, match or
 * page is null.
 */
package cc.soldera.scorekeeper

import android.graphics.Bitmap
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

suspend fun scrollToRuleMatch(
    pageImage: Bitmap?,
    match: RuleMatch?,
    page: RulePage?,
    density: Density,
    verticalScroll: ScrollState,
    pageWidth: Dp,
) {
    if (pageImage == null || match == null || page == null) return

    val heightPx = with(density) { pageWidth.toPx() } * pageImage.height / pageImage.width
    // Line y counts up from the page bottom; e.g. page height 800, y 600, line height 20 and
    // heightPx 1000 give top 225.
    val top = heightPx * (page.height - match.line.y - match.line.height) / page.height
    verticalScroll.scrollTo((top - 80f).toInt().coerceIn(0, verticalScroll.maxValue))
}
