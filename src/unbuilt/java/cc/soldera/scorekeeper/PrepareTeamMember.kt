package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedTeamMember

/**
 * Passes the member's current role back unchanged, with confirmed set to true.
 */
private suspend fun prepareTeamMember(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    member: SharedTeamMember,
): String? = sharing.prepareMember(team.id, member, member.role, confirmed = true)
