/*
 * Performs the screen's first load: it copies the sharing state into ui, records a baseline id,
 * marks the screen loaded, then runs the shared refresh with the caller's state holders.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun loadTeamLifecycleScreen(ui: SharingUi, sharing: AndroidTeamSharing, baseline: MutableState<String?>, loaded: MutableState<Boolean>, page: String, teamId: String, profile: MutableState<SharedTeamProfile?>, dissolved: MutableState<List<DissolvedTeam>>, period: MutableIntState, events: MutableState<List<TeamAuditEvent>>, beforeID: MutableState<Long?>, hasMore: MutableState<Boolean>, selectedAction: MutableState<String>, actions: MutableState<List<String>>) {
    ui.state = sharing.state()
    // The baseline is the request id of the last completion, or null when there is no completion
    // or it has no request.
    baseline.value = ui.state.lastCompletion?.request?.id
    // This is set before the refresh is awaited, so the screen counts as loaded while the refresh
    // is still running.
    loaded.value = true
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions)
}
