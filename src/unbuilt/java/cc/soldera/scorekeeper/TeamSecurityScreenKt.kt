/*
 * Builds the device-pairing and team-search parts of a team sharing screen and sends button
 * presses to AndroidTeamSharing through SharingUi. The pairing card shows the shared phrase and
 * chooses its actions from the pairing's status and whether the flow is open. Screen state lives
 * in MutableState holders supplied by the caller, read and written through small helpers. Network
 * work is started with ui.mutate or ui.call on the given scope.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.DevicePairing
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SavedDevicePairing
import cc.soldera.core.TeamServiceLink
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.pairingCardContent(
    pairing: DevicePairing,
    open: Boolean,
    ui: SharingUi,
    latest: SavedDevicePairing?,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    showLink: MutableState<Boolean>,
    url: MutableState<String>,
    confirm: MutableState<SharingConfirmation?>,
) {
    /** 让用户核对短语，并展示设备配对的当前状态。 */
    Text("两台设备核对同一短语", fontWeight = FontWeight.Bold)
    Text(pairing.phrase, modifier = Modifier.testTag("pairing-phrase"))
    // The link button needs a saved pairing: requireNotNull(latest) throws if it is pressed while
    // latest is null.
    if (open && pairing.status == "pending") {
        Text("等待原设备选择球队并确认。10 分钟内有效，仅可使用一次。")
        TextButton(onClick = { setPairingUrl(url, "https://pairing.example/pair#${requireNotNull(latest).token}") }, enabled = isOpen(showLink) && !ui.busy) { Text("显示兼容配对链接") }
    }
    // Team, nickname and role come with an offered pairing; missing fields print as empty text.
    if (open && pairing.status == "offered") {
        Text("球队：${pairing.teamName ?: ""}\n成员：${pairing.nickname ?: ""} · ${pairing.role?.let { title(it) } ?: ""}")
        TextButton(onClick = { confirm(ui, scope, sharing, pairing, confirm) }, enabled = ui.canPrepare) { Text("核对后允许使用") }
    }
    // An accepted pairing shows its completion text even when closed; any other closed pairing is
    // reported as ended.
    if (pairing.status == "accepted") Text("配对完成，原设备继续有效，可在球队设备中管理。") else if (!open) Text("配对已结束或失效，请生成新请求。")
    if (open) TextButton(onClick = { regeneratePairing(ui, scope, sharing, pairing) }, enabled = ui.canPrepare) { Text("重新发起配对") }
}

private fun confirm(ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing, pairing: DevicePairing, target: MutableState<SharingConfirmation?>) {
    // confirmPairing is not called here; it is wrapped as the confirmation's action, so nothing
    // changes until that action runs.
    setSharingConfirmation(target, SharingConfirmation("确认球队与身份？", "${pairing.teamName} · ${pairing.nickname} · ${pairing.role?.let { title(it) }}\n请核对两台手机短语：${pairing.phrase}。完成配对不会转移比赛记分权。") {
        ui.mutate(scope, mutation = { sharing.confirmPairing(pairing) })
    })
}

private fun regeneratePairing(ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing, pairing: DevicePairing) =
    ui.mutate(scope, mutation = { sharing.regeneratePairing(pairing) })

private fun updateTeamQuery(query: MutableState<String>, value: String) = setTeamQuery(query, value)

private fun selectTeam(team: RemoteTeam, selection: MutableState<String>) = setSelectedTeamId(selection, team.id)

/** 一行球队：名称与 ID 末六位，已选中的带勾。 */
@Composable
fun RowScope.teamRowContent(team: RemoteTeam, selection: MutableState<String>) {
    // takeLast(6) turns an ID like "team-00a1b2c3" into "a1b2c3"; IDs shorter than six characters
    // show in full.
    Text("${if (selectedTeamId(selection) == team.id) "✓ " else ""}${team.name} · ${team.id.takeLast(6)}")
}

/**
 * Editing the code also sets open to false, closing any pairing view that was open.
 */
private fun updatePairingCode(code: MutableState<String>, open: MutableState<Boolean>, value: String) {
    setPairingCode(code, value)
    setOpen(open, false)
}

private fun search(ui: SharingUi, scope: CoroutineScope, query: MutableState<String>, sharing: AndroidTeamSharing) {
    // The trimmed query is captured before launching, so "  Lions " is searched as "Lions" even if
    // the field changes later.
    val current = teamQuery(query).trim()
    ui.mutate(scope, mutation = { sharing.searchTeams(current) })
}

private fun submitPairing(scope: CoroutineScope, code: MutableState<String>, ui: SharingUi, sharing: AndroidTeamSharing, phrase: MutableState<String>, url: MutableState<String>, latest: MutableState<SavedDevicePairing?>) {
    // Parse before launching; a bad code surfaces as a failure inside the call.
    val parsed = runCatching { TeamServiceLink.pairing(pairingCode(code)) }
    ui.call(scope) {
        // getOrThrow rethrows a parse failure inside the call, so a bad code fails the call like a
        // failed request.
        val parsedLink = parsed.getOrThrow()
        val created = sharing.requestPairing()
        // latest is stored before the phrase and URL are set, so the link button later points at
        // this request.
        latest.value = created
        // The returned pairing keeps the new request's fields but carries the token from the
        // parsed code.
        val next = created.pairing.copy(token = parsedLink.pairing.token)
        setPairingPhrase(phrase, next.phrase)
        setPairingUrl(url, "https://pairing.example/pair#${created.token}")
        next
    }
}
