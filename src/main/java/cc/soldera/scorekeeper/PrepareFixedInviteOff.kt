package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

/**
 * Identical to prepareFixedInviteOn except that rotate is false here.
 */
internal suspend fun prepareFixedInviteOff(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareFixedInvite(team.id, rotate = false)
