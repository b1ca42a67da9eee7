/*
 * Carries a correction's resulting game, records, change lines and any conflict.
 */
package cc.soldera.core

data class CorrectionPreview(
    val game: Game?,
    val records: List<RecordedCommand>,
    val changes: List<String>,
    val conflictID: String? = null,
    val conflict: String? = null,
) {
    /**
     * Needs a game and no conflict text; a conflictID alone doesn't block saving.
     */
    val canSave: Boolean get() = game != null && conflict == null
}
