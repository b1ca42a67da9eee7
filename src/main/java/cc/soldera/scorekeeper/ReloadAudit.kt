package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.soldera.core.TeamAuditEvent

suspend fun reloadAudit(
    sharing: AndroidTeamSharing,
    teamId: String,
    days: MutableIntState,
    events: MutableState<List<TeamAuditEvent>>,
    before: MutableState<Long?>,
    more: MutableState<Boolean>,
    action: MutableState<String>,
    actions: MutableState<List<String>>
) {
    // Delegates to loadAudit with the final flag true. loadMoreAudit differs only by
    // passing false.
    loadAudit(sharing, teamId, days, events, before, more, action, actions, true)
}
