/*
 * Serializable team invitation preview that rejects invalid fields when it is constructed.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamInvitationPreview(
    val teamID: String,
    val teamName: String,
    val role: TeamRole,
    val expiresAt: Long,
) {
    init {
        appleUUID(teamID)
        // Throws IllegalArgumentException for a blank name, an admin role or a non-positive
        // expiry.
        require(teamName.isNotBlank() && role != TeamRole.admin && expiresAt > 0)
    }
}
