/*
 * Prepares revoking a team invitation by team and invitation IDs, returning the sharing layer's
 * nullable result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam
import cc.soldera.core.TeamInvitation

internal suspend fun revokeInvitation(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    invitation: TeamInvitation,
): String? = sharing.prepareRevoke(team.id, invitation.invitationID)
