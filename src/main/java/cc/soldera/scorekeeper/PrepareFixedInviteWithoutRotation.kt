package cc.soldera.scorekeeper

import cc.soldera.core.RemoteTeam

/**
 * Identical to prepareFixedInviteRotation except that rotate is false here.
 */
internal suspend fun prepareFixedInviteWithoutRotation(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
): String? = sharing.prepareFixedInvite(team.id, rotate = false)
