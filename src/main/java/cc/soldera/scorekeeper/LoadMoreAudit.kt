/*
 * Suspending wrapper that forwards every audit state holder, in the same order, to loadAudit with
 * false as its final argument.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.soldera.core.TeamAuditEvent

suspend fun loadMoreAudit(
    sharing: AndroidTeamSharing,
    teamId: String,
    days: MutableIntState,
    events: MutableState<List<TeamAuditEvent>>,
    before: MutableState<Long?>,
    more: MutableState<Boolean>,
    action: MutableState<String>,
    actions: MutableState<List<String>>
) {
    // The same MutableState objects are passed through, so any values loadAudit assigns reach the
    // caller directly.
    loadAudit(sharing, teamId, days, events, before, more, action, actions, false)
}
