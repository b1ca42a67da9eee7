/*
 * Archives the rejected operation of a pending directory request, then reloads the sharing UI,
 * page, devices and selected team through refresh.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.PendingDirectoryRequest

internal suspend fun archiveAndRefresh(
    api: AndroidTeamSharing,
    pending: PendingDirectoryRequest,
    ui: SharingUi,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>,
) {
    api.archiveRejectedOperation(pending.id, true)
    // Runs only after archiving returns; if archiving throws, no refresh happens.
    refresh(api, ui, page, devices, selectedTeam)
}
