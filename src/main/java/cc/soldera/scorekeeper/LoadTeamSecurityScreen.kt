package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

// Loads the sharing state, remembers the last completed request as the baseline, then refreshes.
internal suspend fun loadTeamSecurityScreen(
    ui: SharingUi,
    api: AndroidTeamSharing,
    baseline: MutableState<String?>,
    loaded: MutableState<Boolean>,
    page: MutableState<String>,
    devices: MutableState<List<PairedTeamDevice>>,
    selectedTeam: MutableState<String>
) {
    // Must come first, because the baseline on the next line reads the state assigned here.
    ui.state = api.state()
    // Stays null when no request has completed yet.
    baseline.value = ui.state.lastCompletion?.request?.id
    // Set before refresh, so it stays true even if refresh throws.
    loaded.value = true
    refresh(api, ui, page, devices, selectedTeam)
}
