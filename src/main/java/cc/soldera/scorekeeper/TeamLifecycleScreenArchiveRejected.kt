package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.PendingDirectoryRequest
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent

internal suspend fun archiveRejectedAndRefreshTeamLifecycleScreen(sharing: AndroidTeamSharing, pending: PendingDirectoryRequest, ui: SharingUi, page: String, teamId: String, profileDelegate: MutableState<SharedTeamProfile?>, dissolvedDelegate: MutableState<List<DissolvedTeam>>, daysDelegate: MutableIntState, eventsDelegate: MutableState<List<TeamAuditEvent>>, beforeDelegate: MutableState<Long?>, moreDelegate: MutableState<Boolean>, actionDelegate: MutableState<String>, actionsDelegate: MutableState<List<String>>) {
    // Archives before the refresh so the reloaded screen reflects it. If archiving throws, the
    // refresh is skipped.
    sharing.archiveRejectedOperation(pending.id, true)
    teamLifecycleScreenRefresh(sharing, ui, page, teamId, profileDelegate, dissolvedDelegate, daysDelegate, eventsDelegate, beforeDelegate, moreDelegate, actionDelegate, actionsDelegate)
}
