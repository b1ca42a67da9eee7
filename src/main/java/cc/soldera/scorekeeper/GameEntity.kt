package cc.soldera.scorekeeper

/**
 * payloadVersion is 1 when a caller omits it; every other field must be given.
 */
data class GameEntity(
    val id: String,
    val payload: String,
    val revision: Long,
    val updatedAt: Long,
    val payloadVersion: Int = 1,
)
