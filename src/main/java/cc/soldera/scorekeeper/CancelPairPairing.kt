/*
 * Prepares cancellation of a pairing by its id for the currently selected team, returning the
 * API's string.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.DevicePairing

/**
 * The selected team is read once, when the call starts.
 */
suspend fun cancelPairPairing(
    api: AndroidTeamSharing,
    pair: DevicePairing,
    selectedTeam: MutableState<String>,
): String = api.preparePairCancellation(pair.id, selectedTeam.value)
