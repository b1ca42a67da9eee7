/*
 * Records a member's role within a team as a serializable value.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamMembership(
    val teamID: String,
    val memberID: String,
    val role: TeamRole,
) {
    /**
     * Every construction passes both IDs to appleUUID.
     */
    init {
        appleUUID(teamID)
        appleUUID(memberID)
    }
}
