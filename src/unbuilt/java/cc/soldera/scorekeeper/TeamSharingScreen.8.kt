/*
 * Sends a team-sharing editor's Compose state to AndroidTeamSharing. Each field lives in its own
 * MutableState and is read through a one-line accessor. submitSharingEditor reads every field once
 * and wraps those values in a submit lambda. In create mode it stores that lambda in a
 * SharingConfirmation through setSharingConfirmation instead of running it. submitTeamSharingForm
 * then runs the create, update or join call inside ui.mutate, with refreshTeamSharingData as the
 * follow-up load.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.Team
import cc.soldera.core.TeamInvitationPreview
import kotlinx.coroutines.CoroutineScope

/**
 * Each accessor returns the state's value at the moment of the call, so what it yields is a
 * snapshot and does not track later edits.
 */
private fun editorLocalTeamId(state: MutableState<String>): String = state.value

private fun editorTeamName(state: MutableState<String>): String = state.value

private fun editorPrivateTeamName(state: MutableState<String>): String = state.value

private fun editorPrivateNickname(state: MutableState<String>): String = state.value

private fun editorRewardCode(state: MutableState<String>): String = state.value

private fun editorJerseyColor(state: MutableState<String>): String = state.value

private fun editorAccentColor(state: MutableState<String>): String = state.value

private fun editorPhotoUri(state: MutableState<String>): String = state.value

private fun editorClearPhoto(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag that editorClearPhoto reads; submitSharingEditor passes it on as clearPhoto, and
 * only the update call uses it.
 */
private fun setEditorClearPhoto(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun editorInvitationCode(state: MutableState<String>): String = state.value

private fun editorInvitationPreview(state: MutableState<TeamInvitationPreview?>): TeamInvitationPreview? = state.value

private fun editorTeamUniverseId(state: MutableState<String>): String = state.value

private fun editorConfirmation(state: MutableState<SharingConfirmation?>): SharingConfirmation? = state.value

private fun editorDetailsExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setEditorDetailsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reads the editor fields and either submits right away or, when creating a team,
// asks for confirmation first.
internal fun submitSharingEditor(
    mode: String,
    localTeams: List<Team>,
    teamNameState: MutableState<String>,
    privateTeamNameState: MutableState<String>,
    localTeamIdState: MutableState<String>,
    privateNicknameState: MutableState<String>,
    rewardCodeState: MutableState<String>,
    jerseyColorState: MutableState<String>,
    accentColorState: MutableState<String>,
    photoUriState: MutableState<String>,
    clearPhotoState: MutableState<Boolean>,
    invitationCodeState: MutableState<String>,
    invitationPreviewState: MutableState<TeamInvitationPreview?>,
    teamUniverseIdState: MutableState<String>,
    ui: SharingUi,
    scope: CoroutineScope,
    refreshTeamSharingData: () -> Unit,
    sharing: AndroidTeamSharing,
    profile: SharedTeamProfile?,
    player: SharedRosterPlayer?,
    confirmationState: MutableState<SharingConfirmation?>,
) {
    // The two names, the nickname and the reward code are trimmed, so "  Hawks " is sent as
    // "Hawks". Ids, the invitation code, colors and the photo URI are passed exactly as stored.
    val teamName = editorTeamName(teamNameState).trim()
    val privateTeamName = editorPrivateTeamName(privateTeamNameState).trim()
    val localTeamId = editorLocalTeamId(localTeamIdState)
    val privateNickname = editorPrivateNickname(privateNicknameState).trim()
    val rewardCode = editorRewardCode(rewardCodeState).trim()
    val jerseyColor = editorJerseyColor(jerseyColorState)
    val accentColor = editorAccentColor(accentColorState)
    val photoUri = editorPhotoUri(photoUriState)
    val clearPhoto = editorClearPhoto(clearPhotoState)
    val invitationCode = editorInvitationCode(invitationCodeState)
    val invitationPreview = editorInvitationPreview(invitationPreviewState)
    val teamUniverseId = editorTeamUniverseId(teamUniverseIdState)
    // The lambda captures the values read above. If fields change while the confirmation is
    // pending, confirming still submits these earlier values.
    val submit = {
        submitTeamSharingForm(
            ui, scope, refreshTeamSharingData, mode, localTeamId, sharing, teamName, privateTeamName,
            invitationPreview, teamUniverseId, invitationCode, profile, privateNickname, rewardCode,
            photoUri, player, jerseyColor, accentColor, clearPhoto,
        )
    }
    // Mode is a plain string compared exactly. Any other value, including "update" and the join
    // case, submits at once without a prompt.
    if (mode == "create") {
        // Only an unambiguous local team supplies the name and player count shown in the prompt.
        val localTeam = localTeams.singleOrNull { it.id == localTeamId }
        // When no single team matches, because the id is missing or shared by several teams, the
        // trimmed typed name is shown and the count becomes 0.
        val displayName = localTeam?.name ?: teamName
        // Only players whose archived flag is false are counted. For example, 5 players with 2
        // archived gives 3.
        val playerCount = localTeam?.players?.count { !it.archived } ?: 0
        val message = "\u5c06\u5171\u4eab\u201c$displayName\u201d\u548c $playerCount \u540d\u7403\u5458\u7684\u59d3\u540d\u4e0e\u80cc\u53f7\u3002\u53ea\u6709\u53d7\u9080\u6210\u5458\u53ef\u4ee5\u8bbf\u95ee\uff1b\u5386\u53f2\u6bd4\u8d5b\u4fdd\u7559\u5728\u672c\u673a\uff0c\u672c\u6b21\u4e0d\u4e0a\u4f20\u3002"
        // The confirmation keeps submit as its action, so nothing is sent until that action is
        // invoked.
        setSharingConfirmation(
            confirmationState,
            SharingConfirmation("\u521b\u5efa\u8fd9\u652f\u5171\u4eab\u7403\u961f\uff1f", message, submit),
        )
    } else {
        submit()
    }
}

/**
 * Arguments the chosen branch does not use are ignored; for example, invitationCode plays no part
 * in create mode.
 */
internal fun submitTeamSharingForm(
    ui: SharingUi,
    scope: CoroutineScope,
    refreshTeamSharingData: () -> Unit,
    mode: String,
    localTeamId: String,
    sharing: AndroidTeamSharing,
    teamName: String,
    privateTeamName: String,
    invitationPreview: TeamInvitationPreview?,
    teamUniverseId: String,
    invitationCode: String,
    profile: SharedTeamProfile?,
    privateNickname: String,
    rewardCode: String,
    photoUri: String,
    player: SharedRosterPlayer?,
    jerseyColor: String,
    accentColor: String,
    clearPhoto: Boolean,
) {
    // The sharing call runs inside ui.mutate on the given scope, with refreshTeamSharingData
    // passed as loadAfter.
    ui.mutate(scope, loadAfter = refreshTeamSharingData) {
        // "create" and "update" select their own calls. Every other mode value falls through to
        // joinSharedTeam.
        when (mode) {
            "create" -> sharing.createSharedTeamProfile(localTeamId, teamName, privateTeamName, privateNickname, rewardCode, photoUri, jerseyColor, accentColor)
            "update" -> sharing.updateSharedTeamProfile(teamUniverseId, profile, teamName, privateTeamName, privateNickname, rewardCode, photoUri, jerseyColor, accentColor, clearPhoto, player)
            else -> sharing.joinSharedTeam(invitationCode, invitationPreview, privateNickname, player)
        }
    }
}
