package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun loadTeamLifecycleScreen(ui: SharingUi, sharing: AndroidTeamSharing, baselineDelegate: MutableState<String?>, loadedDelegate: MutableState<Boolean>, page: String, teamId: String, profileDelegate: MutableState<SharedTeamProfile?>, dissolvedDelegate: MutableState<List<DissolvedTeam>>, daysDelegate: MutableIntState, eventsDelegate: MutableState<List<TeamAuditEvent>>, beforeDelegate: MutableState<Long?>, moreDelegate: MutableState<Boolean>, actionDelegate: MutableState<String>, actionsDelegate: MutableState<List<String>>) {
    ui.state = sharing.state()
    // Records the id of the last completed request present at load, or null if none, taken from
    // the state read on the line above.
    baselineDelegate.value = ui.state.lastCompletion?.request?.id
    // Set before the refresh, so it stays true even if the refresh throws.
    loadedDelegate.value = true
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profileDelegate, dissolvedDelegate, daysDelegate, eventsDelegate, beforeDelegate, moreDelegate, actionDelegate, actionsDelegate)
}
