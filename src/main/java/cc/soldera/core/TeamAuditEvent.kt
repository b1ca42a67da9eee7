/*
 * Serializable audit record validated when constructed.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamAuditEvent constructor(
    val id: Long,
    val action: String,
    val objectID: String,
    val occurredAt: Long,
    val nickname: String,
    val deviceName: String,
) {
    init {
        require(id > 0L && occurredAt >= 0L)
        // Action needs 1 to 60 ASCII letters or colons; "team:join" passes, "team_join" fails.
        require(action.length in 1..60 && action.all { character -> character in 'A'..'Z' || character in 'a'..'z' || character == ':' })
    }

    /**
     * Shows only id and action.
     */
    override fun toString(): String = "TeamAuditEvent(id=$id, action=$action)"
}
