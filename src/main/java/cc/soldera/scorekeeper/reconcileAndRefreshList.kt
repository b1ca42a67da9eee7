/*
 * Reconciles sharing state after recovery, then refreshes the page, device list and selected team,
 * returning refresh's result.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

internal suspend fun reconcileAndRefreshList(
    api: AndroidTeamSharing,
    ui: SharingUi,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>,
) = run {
    api.reconcileAfterRecovery(true)
    // Starts only after reconcileAfterRecovery returns, because both suspend calls run in
    // sequence.
    refresh(api, ui, page, devices, selectedTeam)
}
