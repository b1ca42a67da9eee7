/*
 * Names the team pairing, device, recovery and dissolve or restore operations.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class TeamSecurityAction {
    pairCreate, pairApprove, pairAccept, pairCancel, deviceRemove, recoveryRotate, recoveryRedeem,
    teamDissolve, teamRestore,
}
