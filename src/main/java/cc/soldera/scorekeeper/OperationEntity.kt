package cc.soldera.scorekeeper

/**
 * Data class equality compares all five fields, not only id.
 */
data class OperationEntity(
    val id: String,
    val gameID: String,
    val action: String,
    val baseRevision: Long,
    val createdAt: Long
)
