/*
 * Serializable pairing of team profile, role and member ID; construction passes memberID to
 * appleUUID.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
public data class SharedTeamDetail(
    val team: SharedTeamProfile,
    val role: TeamRole,
    val memberID: String,
) {
    init {
        appleUUID(memberID)
    }
}
