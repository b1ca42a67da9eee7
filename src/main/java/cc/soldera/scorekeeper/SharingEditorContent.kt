/*
 * Renders the sharing editor's form inside a column, taking every input value from caller-owned
 * MutableState holders so the values outlive recomposition and stay with the caller. A shared
 * error line and a resume button for a pending request come first, then one branch of fields
 * chosen by the mode string. In join mode, typing a code drops any preview fetched for a different
 * code. The preview button launches a coroutine that keeps its result only if the field still
 * holds the code that was sent. Nearly every input is disabled unless ui.canPrepare is true.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.Team
import cc.soldera.core.TeamInvitationPreview
import cc.soldera.core.TeamRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Form body of the team sharing editor for the given mode ("join", "profile", "create",
// or the roster player fields otherwise). An empty selected team id means a new shared team.
@Composable
internal fun ColumnScope.SharingEditorContent(
    ui: SharingUi,
    scope: CoroutineScope,
    onSave: () -> Unit,
    mode: String,
    teams: List<Team>,
    sharing: AndroidTeamSharing,
    player: SharedRosterPlayer?,
    selectedTeamId: MutableState<String>,
    rosterExpanded: MutableState<Boolean>,
    profileName: MutableState<String>,
    displayName: MutableState<String>,
    joinCode: MutableState<String>,
    joinPreview: MutableState<TeamInvitationPreview?>,
    previewedCode: MutableState<String>,
    shortName: MutableState<String>,
    city: MutableState<String>,
    chinese: MutableState<String>,
    numbers: MutableState<String>,
    english: MutableState<String>,
    archived: MutableState<Boolean>,
) {
    // The error text sits above every mode's fields, so a message set by the preview call or by a
    // retry stays visible whichever branch is drawn.
    ui.error?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (ui.state.pending != null) {
        TextButton({
            // onSave runs only after the pending request is sent again; if that fails, the error
            // shows instead.
            ui.retry(scope, onSave)
        }, enabled = !ui.busy && !ui.state.requiresRecoveryReview) { Text("继续未完成的操作") }
    }
    when (mode) {
        "join" -> {
            OutlinedTextField(joinCode.value, { value ->
                joinCode.value = value
                // Clearing the preview when the text differs from the code it was fetched for
                // keeps an old team name and role from showing beside a new code; retyping exactly
                // the previewed code keeps the preview.
                if (value != previewedCode.value) joinPreview.value = null
                ui.error = null
            }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("邀请码") }, visualTransformation = PasswordVisualTransformation())
            TextButton({ scope.launch {
                ui.error = null
                // The untrimmed text is kept for the later comparison: for " AB12", "AB12" is
                // sent, and the preview is stored only if the field still reads " AB12" when the
                // call returns, so a reply for an edited code is dropped.
                val requestedCode = joinCode.value
                val accessCode = requestedCode.trim()
                // Whitespace-only input sends no request and leaves the error cleared.
                if (accessCode.isBlank()) return@launch
                // Any exception from the lookup becomes the message from sharingMessage, and an
                // earlier preview stays in place.
                runCatching { sharing.previewInvitation(accessCode) }
                    .onSuccess { preview ->
                        if (joinCode.value == requestedCode) {
                            previewedCode.value = requestedCode
                            joinPreview.value = preview
                        }
                    }
                    .onFailure { error -> ui.error = sharingMessage(error) }
            }
            }, enabled = ui.canPrepare && joinCode.value.isNotBlank()) { Text("查询邀请") }
            joinPreview.value?.let { preview ->
                Text("球队：${preview.teamName}\n加入角色：${preview.role.title()}\n请核对后再确认加入。")
            }
            OutlinedTextField(displayName.value, { displayName.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("你的称呼") })
        }
        "profile" -> {
            OutlinedTextField(profileName.value, { profileName.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("球队名称") })
            OutlinedTextField(shortName.value, { shortName.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("球队简称") })
            OutlinedTextField(city.value, { city.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("所在城市") })
        }
        "create" -> {
            Text("创建独立共享球队；选择本机球队时，仅发送当前现役名单，原球队与比赛保持。")
            TextButton(
                onClick = { selectedTeamId.value = "" },
            ) { Text(if (selectedTeamId.value.isEmpty()) "创建新共享球队 ✓" else "创建新共享球队") }
            // A local team is listed only if no binding's localTeamID equals its id, so teams
            // already bound do not appear.
            teams.filter { team -> ui.state.bindings.none { it.localTeamID == team.id } }
                .forEach { team ->
                    TextButton(
                        onClick = {
                            selectedTeamId.value = team.id
                            rosterExpanded.value = false
                        },
                        enabled = ui.canPrepare,
                    ) {
                        Text(if (selectedTeamId.value == team.id) "${team.name} ✓" else team.name)
                    }
                }
            Text("本机名单的后续修改不会自动覆盖这份共享名单。")
            // Only a unique match counts as the selected local team.
            val localTeam = teams.singleOrNull { it.id == selectedTeamId.value }
            // With an empty id, meaning a new shared team, no team matches, so the roster toggle
            // is hidden; selecting another team also collapses the list.
            localTeam?.let { team ->
                TextButton({ rosterExpanded.value = !rosterExpanded.value }, enabled = true) {
                    Text(if (rosterExpanded.value) "隐藏本队名单" else "查看本队名单")
                }
                if (rosterExpanded.value) {
                    // Archived players are left out, matching the notice that only the active
                    // roster is sent; numbers are joined with slashes, e.g. "7/23".
                    team.players.filterNot { it.archived }.forEach { player ->
                        Text("${player.name} · ${player.jerseyNumbers.joinToString("/")}")
                    }
                }
            }
            // The team-name field is shown only for a new shared team, not when a local team is
            // chosen.
            if (selectedTeamId.value.isEmpty()) {
                OutlinedTextField(profileName.value, { profileName.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("球队名称") })
            }
            OutlinedTextField(displayName.value, { displayName.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("你的称呼") })
            Text("创建后你是管理员。称呼用于队内辨认，无需手机号、邮箱或密码。")
        }
        else -> {
            OutlinedTextField(chinese.value, { chinese.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("姓名") })
            OutlinedTextField(numbers.value, { numbers.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("背号") })
            OutlinedTextField(english.value, { english.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = englishName)
            // The archive checkbox appears only when editing an existing player and the current
            // team's role is admin; a null ui.team fails the check and hides it.
            if (player != null && ui.team?.role == TeamRole.admin) {
                Row {
                    Checkbox(archived.value, { archived.value = it }, enabled = ui.canPrepare)
                    Text("停用球员（保留原档案及身份）")
                }
            }
        }
    }
}
