/*
 * Asks team sharing to prepare the given member with the chosen role, addressed by the team's id.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedTeamMember
import cc.soldera.core.TeamRole

suspend fun prepareMemberRole(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    member: SharedTeamMember,
    role: TeamRole,
) = sharing.prepareMember(team.id, member, role)
