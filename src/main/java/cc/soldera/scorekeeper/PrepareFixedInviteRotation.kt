package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

/**
 * Identical to prepareFixedInviteWithoutRotation except that rotate is true here.
 */
internal suspend fun prepareFixedInviteRotation(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareFixedInvite(team.id, rotate = true)
