package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

private suspend fun loadTeamSharingBaseline(
    ui: SharingUi,
    api: AndroidTeamSharing,
    receiptBaselineDelegate: MutableState<String?>,
    baselineLoadedDelegate: MutableState<Boolean>,
) {
    ui.state = api.state()
    // Null when nothing has completed yet; stored before the loaded flag is set.
    val id = ui.state.lastCompletion?.request?.id
    receiptBaselineDelegate.value = id
    baselineLoadedDelegate.value = true
    ui.refresh()
}
