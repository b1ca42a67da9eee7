/*
 * Returns the string the sharing API prepares for accepting a pairing.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.DevicePairing

internal suspend fun acceptPairing(
    api: AndroidTeamSharing,
    pair: DevicePairing,
): String = api.preparePairAcceptance(pair, true)
