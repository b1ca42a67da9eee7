/*
 * Offers a named refresh entry point that passes every argument to teamLifecycleScreenRefresh
 * unchanged and in the same order.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun refreshTeamLifecycleScreen(sharing: AndroidTeamSharing, ui: SharingUi, page: String, teamId: String, profile: MutableState<SharedTeamProfile?>, dissolved: MutableState<List<DissolvedTeam>>, period: MutableIntState, events: MutableState<List<TeamAuditEvent>>, beforeID: MutableState<Long?>, hasMore: MutableState<Boolean>, selectedAction: MutableState<String>, actions: MutableState<List<String>>) {
    // This wrapper keeps no state of its own, so all results land in the holders the caller passed
    // in.
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions)
}
