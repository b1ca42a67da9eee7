/*
 * Small Compose pieces and click handlers for the team-sharing screen: labels that put a check
 * mark on the current choice, and handlers that change the chosen team, the roster list toggle,
 * the invitation link, the preview and the confirmation dialog. The caller owns every MutableState
 * holder and passes it in, and all reads and writes go through the one-line getters and setters at
 * the end, so each write recomposes whatever reads that state. Previewing an invitation runs
 * inside ui.call on the given scope, and confirming a dialog clears it before running its action.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.soldera.core.FixedTeamInvitation
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.Team
import cc.soldera.core.TeamInvitationPreview
import kotlinx.coroutines.CoroutineScope

private fun retrySharing(ui: SharingUi, scope: CoroutineScope, onDone: () -> Unit) {
    ui.retry(scope, onDone)
}

/**
 * An empty id marks the blank new team, which BlankTeamLabel detects with isEmpty.
 */
private fun chooseBlankTeam(selectedTeam: MutableState<String>) {
    setSelectedTeamId(selectedTeam, "")
}

@Composable
private fun RowScope.BlankTeamLabel(selectedTeam: MutableState<String>) {
    Text(if (selectedTeamId(selectedTeam).isEmpty()) "✓ 空白新球队" else "空白新球队")
}

/**
 * Picking a team also collapses the shared roster list.
 */
private fun chooseTeam(team: Team, selectedTeam: MutableState<String>, listExpanded: MutableState<Boolean>) {
    setSelectedTeamId(selectedTeam, team.id)
    setListExpanded(listExpanded, false)
}

@Composable
private fun RowScope.TeamChoiceLabel(team: Team, selectedTeam: MutableState<String>) {
    val prefix = if (selectedTeamId(selectedTeam) == team.id) "✓ " else ""
    // Archived players are left out, so a team of five players with two archived shows "3 人".
    val activeCount = team.players.count { !it.archived }
    // Last six characters of the team id
    val shortId = team.id.takeLast(6)
    // For example, a selected team named Blue with id "team-a1b2c3" renders as "✓ Blue · 3 人 ·
    // a1b2c3".
    Text("$prefix${team.name} · $activeCount 人 · $shortId")
}

private fun toggleSharedList(listExpanded: MutableState<Boolean>) {
    // Flips whatever value the state holds at click time.
    setListExpanded(listExpanded, !isListExpanded(listExpanded))
}

@Composable
private fun RowScope.SharedListToggleLabel(listExpanded: MutableState<Boolean>) {
    Text(if (isListExpanded(listExpanded)) "收起本次共享名单" else "查看本次共享的球员名单")
}

// A new link is only accepted while the editor can prepare; it clears the previous preview.
private fun onInvitationLinkChange(
    ui: SharingUi,
    linkState: MutableState<String>,
    previewState: MutableState<TeamInvitationPreview?>,
    messageState: MutableState<String?>,
    value: String,
) {
    // When canPrepare is false the edit is dropped, so the field keeps showing the old link.
    if (ui.canPrepare) {
        setInvitationLink(linkState, value)
        setInvitationPreview(previewState, null)
        setPreviewMessage(messageState, null)
    }
}

private fun previewInvitation(
    ui: SharingUi,
    scope: CoroutineScope,
    linkState: MutableState<String>,
    sharing: AndroidTeamSharing,
    previewState: MutableState<TeamInvitationPreview?>,
    messageState: MutableState<String?>,
) {
    // The link is read when the user asks for the preview, and that value is passed into the
    // coroutine.
    val link = invitationLink(linkState)
    // The preview is stored and the message cleared only after sharing.previewInvitation returns
    // inside this block.
    ui.call(scope) {
        setInvitationPreview(previewState, sharing.previewInvitation(link))
        setPreviewMessage(messageState, null)
    }
}

private fun dismissConfirmation(confirmationState: MutableState<SharingConfirmation?>) {
    setConfirmation(confirmationState, null)
}

@Composable
internal fun ConfirmationTitle(confirmation: SharingConfirmation) {
    Text(confirmation.title)
}

@Composable
internal fun ConfirmationMessage(confirmation: SharingConfirmation) {
    Text(confirmation.message)
}

@Composable
private fun ConfirmationConfirmButton(
    confirmation: SharingConfirmation,
    confirmationState: MutableState<SharingConfirmation?>,
) {
    // Keyed on the confirmation so a new confirmation gets a lambda that captures its own action.
    val onClick = remember(confirmation) {
        {
            // The dialog is cleared before the action runs, so an action that sets a new
            // confirmation is not wiped out afterwards.
            setConfirmation(confirmationState, null)
            confirmation.action()
        }
    }
    TextButton(onClick = onClick) { Text("确认") }
}

@Composable
private fun ConfirmationDismissButton(confirmationState: MutableState<SharingConfirmation?>) {
    // No key is given, so the state holder captured on first composition is reused.
    val onClick = remember { { setConfirmation(confirmationState, null) } }
    TextButton(onClick = onClick) { Text("取消") }
}

/**
 * Like the other setters below, this writes straight into the caller's state holder.
 */
private fun setEditingTeamId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditingPlayer(state: MutableState<SharedRosterPlayer>, player: SharedRosterPlayer) {
    state.value = player
}

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScreenConfirmation(state: MutableState<SharingConfirmation?>, confirmation: SharingConfirmation?) {
    state.value = confirmation
}

private fun setFixedInvitation(state: MutableState<FixedTeamInvitation>, invitation: FixedTeamInvitation) {
    state.value = invitation
}

private fun setManagementCard(state: MutableState<SavedManagementCard>, card: SavedManagementCard) {
    state.value = card
}

private fun setCardMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes intValue, so the index is stored without boxing.
 */
private fun setSelectedTab(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setSelectedTeamId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTeamName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setManagerName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerNumber(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerPosition(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerBats(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerThrows(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInvitationLink(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInvitationPreview(state: MutableState<TeamInvitationPreview?>, preview: TeamInvitationPreview?) {
    state.value = preview
}

private fun setPreviewMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Unlike the other setters it is internal, so it can be called outside this file.
 */
internal fun setConfirmation(state: MutableState<SharingConfirmation?>, confirmation: SharingConfirmation?) {
    state.value = confirmation
}

/**
 * Read during composition, which makes the calling label recompose when the selection changes.
 */
private fun selectedTeamId(state: MutableState<String>): String = state.value

private fun isListExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setListExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Gives the link text as it is at the moment of the call.
 */
private fun invitationLink(state: MutableState<String>): String = state.value
