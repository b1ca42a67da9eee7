/*
 * Bundles a team ID, token and member-role invitation; the init block checks all three at
 * construction, and the join URL carries the token as its fragment.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class FixedTeamInvitation(
    val teamID: String,
    val token: String,
    val invitation: TeamInvitation,
) {
    init {
        appleUUID(teamID)
        TeamSecrets.validate(token)
        require(invitation.role == TeamRole.member)
    }

    val url: String get() = "https://teamlink.example/join#$token"

    override fun toString(): String = "FixedTeamInvitation(teamID=$teamID, invitationID=${invitation.invitationID})"
}
