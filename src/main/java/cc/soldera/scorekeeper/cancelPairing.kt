/*
 * Returns the string the sharing API prepares for cancelling a pairing, by its id.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.DevicePairing

internal suspend fun cancelPairing(
    api: AndroidTeamSharing,
    pair: DevicePairing,
): String = api.preparePairCancellation(pair.id)
