package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

/**
 * Identical to prepareFixedInviteOn except that confirmed is false here.
 */
private suspend fun prepareFixedInviteOff(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareFixedInvite(team.id, confirmed = false)
