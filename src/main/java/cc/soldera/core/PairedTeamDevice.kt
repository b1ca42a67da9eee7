/*
 * Serializable team-device record validated at construction.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class PairedTeamDevice(
    val id: String,
    val label: String,
    val memberID: String,
    val nickname: String,
    val role: TeamRole,
    val revision: Long,
    val isCurrent: Int
) {
    /**
     * Rejects revision ≤ 0 or isCurrent other than 0 or 1; id and memberID go through appleUUID.
     */
    init { appleUUID(id); appleUUID(memberID); require(revision > 0 && isCurrent in 0..1) }
}
