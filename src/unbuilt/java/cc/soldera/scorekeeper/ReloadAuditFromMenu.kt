/*
 * Forwards the audit state holders to loadAudit with true as the final flag, matching reloadAudit
 * except that action holds a nullable String.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.soldera.core.TeamAuditEvent

suspend fun reloadAuditFromMenu(
    sharing: AndroidTeamSharing,
    teamId: String,
    days: MutableIntState,
    events: MutableState<List<TeamAuditEvent>>,
    before: MutableState<Long?>,
    more: MutableState<Boolean>,
    action: MutableState<String?>,
    actions: MutableState<List<String>>
) {
    loadAudit(sharing, teamId, days, events, before, more, action, actions, true)
}
