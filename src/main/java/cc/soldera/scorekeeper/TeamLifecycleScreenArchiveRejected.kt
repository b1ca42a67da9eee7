/*
 * Archives a rejected pending directory request, then reruns the shared lifecycle refresh with the
 * same state holders, so the screen reads fresh data into its existing state.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.PendingDirectoryRequest
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun archiveRejectedAndRefreshTeamLifecycleScreen(sharing: AndroidTeamSharing, pending: PendingDirectoryRequest, ui: SharingUi, page: String, teamId: String, profile: MutableState<SharedTeamProfile?>, dissolved: MutableState<List<DissolvedTeam>>, period: MutableIntState, events: MutableState<List<TeamAuditEvent>>, beforeID: MutableState<Long?>, hasMore: MutableState<Boolean>, selectedAction: MutableState<String>, actions: MutableState<List<String>>) {
    // The archive call is awaited before the refresh begins, so the reload sees the state left
    // after archiving.
    sharing.archiveRejectedOperation(pending.id, true)
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions)
}
