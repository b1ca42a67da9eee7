package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

/**
 * Unlike the load path, this neither rereads the sharing state nor resets the baseline request id.
 * It only reruns the shared refresh.
 */
internal suspend fun refreshTeamLifecycleScreen(sharing: AndroidTeamSharing, ui: SharingUi, page: String, teamId: String, profileDelegate: MutableState<SharedTeamProfile?>, dissolvedDelegate: MutableState<List<DissolvedTeam>>, daysDelegate: MutableIntState, eventsDelegate: MutableState<List<TeamAuditEvent>>, beforeDelegate: MutableState<Long?>, moreDelegate: MutableState<Boolean>, actionDelegate: MutableState<String>, actionsDelegate: MutableState<List<String>>) {
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profileDelegate, dissolvedDelegate, daysDelegate, eventsDelegate, beforeDelegate, moreDelegate, actionDelegate, actionsDelegate)
}
