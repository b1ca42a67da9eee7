/*
 * Reads the current sharing state, stores the last completed request's id as the receipt baseline,
 * marks the baseline loaded, then refreshes the UI.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

private suspend fun loadTeamSharingBaseline(
    ui: SharingUi,
    api: AndroidTeamSharing,
    receiptBaseline: MutableState<String?>,
    baselineLoaded: MutableState<Boolean>,
) {
    ui.state = api.state()
    val id = ui.state.lastCompletion?.request?.id
    receiptBaseline.value = id
    baselineLoaded.value = true
    ui.refresh()
}
