package cc.soldera.scorekeeper

import androidx.compose.ui.geometry.Rect

/**
 * A fold that separates the window, plus the axis it cuts.
 */
data class SeparatingFold(
    /** The fold's bounds. */
    val bounds: Rect,
    /** Whether the fold is vertical. */
    val vertical: Boolean,
)
