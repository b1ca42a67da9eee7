/*
 * Passes the pairing and token to preparePairApproval, returning its string result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.DevicePairing

suspend fun approvePairing(
    api: AndroidTeamSharing,
    pairing: DevicePairing,
    token: String,
): String = api.preparePairApproval(pairing, token, true)
