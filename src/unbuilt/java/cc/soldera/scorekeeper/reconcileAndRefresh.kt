/*
 * Forwards the API, UI and the three state holders unchanged to refreshTeamSecurityScreen and
 * returns that call's result.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

private suspend fun reconcileAndRefresh(
    api: AndroidTeamSharing,
    ui: SharingUi,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>,
) = run {
    refreshTeamSecurityScreen(api, ui, page, devices, selectedTeam)
}
