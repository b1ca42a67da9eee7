package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

/**
 * Identical to prepareFixedInviteOff except that rotate is true here.
 */
internal suspend fun prepareFixedInviteOn(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareFixedInvite(team.id, rotate = true)
