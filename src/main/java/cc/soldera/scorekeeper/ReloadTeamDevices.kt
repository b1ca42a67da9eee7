package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

/**
 * Same body as the other reload functions; all forward their arguments unchanged to refresh.
 */
internal suspend fun reloadTeamDevices(
    api: AndroidTeamSharing,
    ui: SharingUi,
    pageDelegate: MutableState<String>,
    devicesDelegate: MutableState<List<PairedTeamDevice>>,
    selectedTeamDelegate: MutableState<String>
) { refresh(api, ui, pageDelegate, devicesDelegate, selectedTeamDelegate) }
