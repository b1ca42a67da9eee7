/*
 * Prepares leaving a team by its ID, returning the sharing layer's nullable result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

internal suspend fun leaveTeam(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareLeave(team.id)
