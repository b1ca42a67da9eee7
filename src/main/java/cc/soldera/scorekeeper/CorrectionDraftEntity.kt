package cc.soldera.scorekeeper

/**
 * Equality covers all fields, so same-game drafts differ when payload or updatedAt differ.
 */
internal data class CorrectionDraftEntity(
    val gameID: String,
    val payload: String,
    val updatedAt: Long,
)
