/*
 * Builds pieces of the team-sharing screen. It posts a confirmation for reconnecting to the team
 * service, and it has mode setters that write a fixed string into state the caller holds. A team
 * card's button records the chosen team ID and starts team selection. A label shows how many
 * roster players are visible out of the profile's total. Work triggered here runs through ui.call
 * on the caller's coroutine scope, not directly.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.PendingDirectoryRequest
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.SharedTeamProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Only posts a confirmation; reconnectAndRefresh runs through ui.call on scope after the user
 * confirms, not when this is called.
 */
internal fun reconnectConfirm(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    state: MutableState<SharingConfirmation?>
): Unit {
    setConfirmation(state, SharingConfirmation(
        "重新接入球队服务", "原本机球队和比赛会保留。失效设备的操作不会以新身份自动发送，旧邀请及管理卡将移除。确认重新接入？"
    ) { ui.call(scope) { reconnectAndRefresh(sharing, ui) } })
}

/**
 * Both this and reviewModeSelected write the same "review" value, so either entry point leads to
 * the same mode.
 */
internal fun reviewSelected(state: MutableState<String?>): Unit {
    setMode(state, "review")
}

internal fun reviewModeSelected(state: MutableState<String?>): Unit {
    setMode(state, "review")
}

private fun setMode(state: MutableState<String?>, value: String?) {
    state.value = value
}

@Composable
internal fun ColumnScope.TeamCardContent(team: RemoteTeam, ui: SharingUi, scope: CoroutineScope): Unit {
    Text(team.name, fontWeight = FontWeight.Bold)
    // Shows the role title and only the last six characters of the ID; an ID shorter than six
    // characters is shown whole.
    Text("${team.role.title()} · 编号 ${team.id.takeLast(6)}")
    // remember keyed on ui, team and scope keeps the same lambda across recompositions until one
    // of them changes. The team ID is stored on ui before selectTeamFlow starts.
    TextButton(onClick = remember(ui, team, scope) { {
        ui.selectedID = team.id
        ui.call(scope) { selectTeamFlow(ui) }
    } }, enabled = ui.enabled && !ui.busy) { Text("选择") }
}

private fun visibleCount(state: MutableIntState): Int = state.intValue

private fun formatHashtag(it: String): CharSequence = "#$it"

@Composable
internal fun RowScope.ShowMoreLabel(state: MutableIntState, profile: SharedTeamProfile): Unit {
    // For example, with 50 visible out of 120 players the label reads 已显示 50／120; the count is not
    // capped at the total here.
    Text("显示更多（已显示 ${visibleCount(state)}／${profile.players.size}）")
}
