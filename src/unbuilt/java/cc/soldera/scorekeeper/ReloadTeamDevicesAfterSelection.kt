/*
 * Reloads team devices after a team selection by forwarding everything to refresh; the page and
 * selected-team holders here may hold null.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

internal suspend fun reloadTeamDevicesAfterSelection(
    api: AndroidTeamSharing,
    ui: SharingUi,
    pageDelegate: MutableState<String?>,
    devicesDelegate: MutableState<List<PairedTeamDevice>>,
    selectedTeamDelegate: MutableState<String?>
) { refresh(api, ui, pageDelegate, devicesDelegate, selectedTeamDelegate) }
