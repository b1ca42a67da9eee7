package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

private suspend fun reconcileAndRefreshList(
    api: AndroidTeamSharing,
    ui: SharingUi,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>,
) = run {
    // Awaited first, so the refresh below only starts after reconciliation completes.
    api.reconcileAfterRecovery(true)
    refreshTeamSecurityScreen(api, ui, page, devices, selectedTeam)
}
