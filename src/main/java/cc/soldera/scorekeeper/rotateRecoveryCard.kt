/*
 * Starts recovery card rotation from an already read recovery status by delegating to team
 * sharing.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.ManagementRecoveryStatus

suspend fun rotateRecoveryCard(
    sharing: AndroidTeamSharing,
    status: ManagementRecoveryStatus,
) = sharing.prepareRecoveryRotation(status, true)
