/*
 * Reloads the team device list by passing the sharing API, UI state and page, device and
 * selected-team holders to refresh unchanged.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

internal suspend fun reloadTeamDevices(
    api: AndroidTeamSharing,
    ui: SharingUi,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>
) { refresh(api, ui, page, devices, selectedTeam) }
