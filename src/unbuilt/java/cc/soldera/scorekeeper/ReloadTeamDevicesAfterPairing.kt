/*
 * Reloads team devices after pairing by forwarding everything to refresh; unlike the plain reload,
 * the page and selected-team holders here may hold null.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

internal suspend fun reloadTeamDevicesAfterPairing(
    api: AndroidTeamSharing,
    ui: SharingUi,
    pageDelegate: MutableState<String?>,
    devicesDelegate: MutableState<List<PairedTeamDevice>>,
    selectedTeamDelegate: MutableState<String?>
) { refresh(api, ui, pageDelegate, devicesDelegate, selectedTeamDelegate) }
