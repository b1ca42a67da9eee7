package cc.soldera.scorekeeper

import androidx.compose.ui.unit.dp

/**
 * Spacing constants in dp; changing one affects every layout that reads it.
 */
object UiSpacing {
    /** Space between stacked sections. */
    val section = 10.dp
    /** Space between cards. */
    val card = 5.dp
    /** Inset inside cards. */
    val cardInset = 12.dp
    /** Space between form fields. */
    val form = 8.dp
    /** Vertical inset inside form cards. */
    val formVerticalInset = 10.dp
}
