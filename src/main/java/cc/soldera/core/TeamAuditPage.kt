/*
 * Serializable page of at most 50 audit events whose constructor enforces unique, strictly
 * descending ids.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamAuditPage constructor(
    val events: List<TeamAuditEvent>,
    val before: Long,
    val hasMore: Boolean,
    val actions: List<String>,
) {
    init {
        require(before >= 0L)
        require(events.size <= 50)
        require(events.map(TeamAuditEvent::id).toSet().size == events.size)
        // Each adjacent pair must fall: ids 9, 7, 4 pass; 9, 9 or 4, 7 fail.
        require(events.zipWithNext().all { (left, right) -> left.id > right.id })
    }

    override fun toString(): String =
        "TeamAuditPage(count=${events.size}, before=$before, hasMore=$hasMore)"
}
