package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedTeamMember

/**
 * Passes the member's current role back unchanged, with remove set to true.
 */
internal suspend fun prepareMemberRemoval(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    member: SharedTeamMember,
): String? = sharing.prepareMember(team.id, member, member.role, remove = true)
