/*
 * Reruns the shared lifecycle refresh as a retry, passing the screen's state holders, here named
 * as delegates, straight through.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun retryTeamLifecycleScreen(sharing: AndroidTeamSharing, ui: SharingUi, page: String, teamId: String, profileDelegate: MutableState<SharedTeamProfile>, dissolvedDelegate: MutableState<List<DissolvedTeam>>, daysDelegate: MutableIntState, eventsDelegate: MutableState<List<TeamAuditEvent>>, beforeDelegate: MutableState<Long>, moreDelegate: MutableState<Boolean>, actionDelegate: MutableState<String>, actionsDelegate: MutableState<List<String>>) {
    // Holders are matched by position, so daysDelegate fills the period slot and beforeDelegate
    // the beforeID slot; keep this order aligned with the refresh's parameter list.
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profileDelegate, dissolvedDelegate, daysDelegate, eventsDelegate, beforeDelegate, moreDelegate, actionDelegate, actionsDelegate)
}
