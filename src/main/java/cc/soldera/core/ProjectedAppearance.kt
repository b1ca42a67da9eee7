/*
 * Holds one projected plate appearance: its pitch events, inning half, sequence number and
 * completion flags.
 */
package cc.soldera.core

/**
 * When not given, batterIDs defaults to a one-element list holding batterID.
 */
data class ProjectedAppearance(
    val id: String,
    val sequence: Int,
    val inning: Int,
    val isTop: Boolean,
    val batterID: String,
    val complete: Boolean,
    val interrupted: Boolean,
    val events: List<PitchEntry>,
    val batterIDs: List<String> = listOf(batterID)
)
