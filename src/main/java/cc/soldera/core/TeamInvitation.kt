/*
 * Holds an invitation whose ID passes appleUUID, with a positive expiry and any role except admin.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamInvitation(
    val invitationID: String,
    val expiresAt: Long,
    val role: TeamRole,
) {
    init {
        appleUUID(invitationID)
        require(expiresAt > 0 && role != TeamRole.admin)
    }
}
