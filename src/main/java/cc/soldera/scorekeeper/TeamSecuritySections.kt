/*
 * These composables draw the pages of TeamSecurityScreen, reading ui.state from SharingUi and the
 * MutableState holders owned by the screen, and sending work through ui.call, ui.mutate or
 * ui.retry on the screen's coroutine scope. Several pages return early: while the thing they act
 * on is absent (a pairing request, a preview, a recovery status), they draw only the input that
 * produces it. Pairing status is compared as plain strings, "pending" and "offered" being the open
 * states. refresh reads api.state() before and after its per-page calls, so ui.state ends up with
 * whatever those calls left.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.soldera.core.DevicePairing
import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.TeamRole
import cc.soldera.core.TeamServiceLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// The pages of TeamSecurityScreen. Labels come from TeamSecurityLabels.

@Composable
internal fun PlainText(text: String) = Text(text)

internal val Clipboard = SharingClipboard

/** The screen's one reload: the directory, this device's pairing on the new-device page, the selected team's devices on the list. */
internal suspend fun refresh(api: AndroidTeamSharing, ui: SharingUi, page: MutableState<String>, devices: MutableState<List<PairedTeamDevice>>, selectedTeam: MutableState<String>) {
    // The directory is refreshed first, so the page checks below see the current state.
    api.refresh()
    ui.state = api.state()
    // No loaded directory leaves the controls gated on ui.enabled turned off.
    ui.enabled = ui.state.directory != null
    // Runs only on the new-device page and only when a saved pairing has a request; the return
    // value is dropped, and any change reaches ui.state through the final api.state() read.
    if (page.value == "newDevice") ui.state.pairing?.request?.let { api.pairing(it.id) }
    // An empty team selection skips the device load, so the list keeps its last value.
    if (page.value == "devices" && selectedTeam.value.isNotEmpty()) {
        devices.value = api.devices(selectedTeam.value)
        // An outgoing pairing of this team is polled while it is still open.
        ui.state.outgoingPairing?.takeIf { it.teamID == selectedTeam.value && it.status in setOf("pending", "offered") }?.let { api.pairing(it.id) }
    }
    // Read again so changes made by the pairing and device calls above are picked up.
    ui.state = api.state()
}

/** This phone as the new device: ask for pairing, show the link and QR, accept the offer. */
@Composable
internal fun newDeviceSection(api: AndroidTeamSharing, ui: SharingUi, scope: CoroutineScope, selectedTeam: String, deviceLabel: String, onDeviceLabel: (String) -> Unit, shownLink: String?, onShowLink: (String?) -> Unit, done: () -> Unit) {
    val saved = ui.state.pairing
    val request = saved?.request
    // No saved pairing, or a request in an ended state, falls through to the request form; the
    // early return also skips the phrase and the cancel button.
    if (saved == null || request == null || request.status in setOf("cancelled", "expired", "revoked")) {
        // The notice appears only when an old request exists, not on a first visit.
        if (request != null) PlainText("配对已结束或失效，请生成新请求。")
        OutlinedTextField(deviceLabel, onDeviceLabel, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = TeamSecurityLabels.newDeviceNameLabel)
        // A blank name disables the button; the name is passed untrimmed.
        Button({ ui.mutate(scope) { preparePairingCode(api, deviceLabel) } }, enabled = ui.canPrepare && deviceLabel.isNotBlank(), content = TeamSecurityLabels.createPairingRequestLabel)
        return
    }
    Text(request.phrase, fontWeight = FontWeight.Bold)
    // Statuses outside these three draw nothing here, for example "accepted" shows the done button
    // but no cancel button.
    when (request.status) {
        "pending" -> {
            PlainText("等待原设备选择球队并确认。10 分钟内有效，仅可使用一次。")
            // Disabled while a link is already shown, so the dialog is not reopened; the link
            // carries the saved token after the fragment marker.
            Button({ onShowLink("https://teamlink.example/pair#${saved.token}") }, enabled = !ui.busy && shownLink == null, content = TeamSecurityLabels.showQrCodeLabel)
        }
        "offered" -> {
            // Missing team, nickname or role show as empty text.
            PlainText("球队：${request.teamName ?: ""}\n成员：${request.nickname ?: ""} · ${request.role?.title() ?: ""}")
            Button({ ui.mutate(scope) { acceptPairing(api, request) } }, enabled = ui.canPrepare, content = TeamSecurityLabels.completePairingLabel)
        }
        "accepted" -> {
            PlainText("配对完成，原设备继续有效，可在球队设备中管理。")
            Button(done, content = TeamSecurityLabels.doneLabel)
        }
    }
    // Cancelling is offered only for the two open states.
    if (request.status == "pending" || request.status == "offered") {
        OutlinedButton({ ui.mutate(scope) { cancelPairing(api, request) } }, enabled = ui.canPrepare, content = TeamSecurityLabels.cancelPairingLabel)
    }
}

/** The managing device: preview the new device's request for the chosen team, approve it or revoke the offer. */
@Composable
internal fun approveSection(ui: SharingUi, scope: CoroutineScope, api: AndroidTeamSharing, selectedTeam: MutableState<String>, code: String, onCode: (String) -> Unit) {
    // Both values live in this section's composition, so leaving the page drops the preview and
    // the check flag.
    val preview = remember { mutableStateOf<DevicePairing?>(null) }
    val checked = remember { mutableStateOf(false) }
    // Switching team clears the preview, so approval always concerns the team that was previewed.
    Choices("球队", ui.state.directory?.teams.orEmpty().associate { it.id to it.name }, selectedTeam.value) { selectedTeam.value = it; preview.value = null }
    val shown = preview.value
    // The field locks while a preview is shown; changing the code means cancelling the check
    // first.
    OutlinedTextField(code, onCode, Modifier.fillMaxWidth().testTag("pairing-link"), enabled = shown == null, label = TeamSecurityLabels.pastePairingRequestLabel)
    if (shown == null) {
        // A malformed code is wrapped by runCatching, so previewPairing receives a failed Result
        // instead of the parse throwing in the click handler.
        Button({ ui.call(scope) { previewPairing(api, runCatching { TeamServiceLink.pairing(code) }, selectedTeam, preview, checked) } }, enabled = !ui.busy && selectedTeam.value.isNotEmpty() && code.isNotBlank(), content = TeamSecurityLabels.checkNewDeviceLabel)
        return
    }
    CardBlock {
        Text(shown.phrase, fontWeight = FontWeight.Bold)
        PlainText("新设备：${shown.targetLabel ?: ""}\n球队：${shown.teamName ?: ""}\n你的身份：${shown.nickname ?: ""} · ${shown.role?.title() ?: ""}")
        val outgoing = ui.state.outgoingPairing
        // Revoking is shown only when the outgoing pairing is this same request and still
        // "offered"; otherwise the approve choices appear.
        if (outgoing?.id == shown.id && outgoing.status == "offered") {
            PlainText("已授权，等待新设备确认完成。记分权保持原状。")
            // After a successful revoke the preview and code are cleared, returning the page to
            // input.
            OutlinedButton({ ui.mutate(scope, completed = { preview.value = null; onCode("") }) { cancelPreviewPairing(api, shown, selectedTeam) } }, enabled = ui.canPrepare, content = TeamSecurityLabels.revokeThisPairingLabel)
        } else {
            // The code is parsed again without runCatching; the field was locked since the
            // preview, so it is the same text that parsed then.
            Button({ ui.mutate(scope) { approvePairing(api, shown, TeamServiceLink.pairing(code)) } }, enabled = ui.canPrepare, content = TeamSecurityLabels.authorizeThisDeviceLabel)
            OutlinedButton({ preview.value = null; onCode("") }, enabled = !ui.busy, content = TeamSecurityLabels.cancelCheckAndReenterLabel)
        }
    }
}

/** Redeem a management recovery card on this device. */
@Composable
internal fun recoverySection(api: AndroidTeamSharing, ui: SharingUi, scope: CoroutineScope, input: String, onInput: (String) -> Unit, recovery: MutableState<ManagementRecoveryStatus?>, cardFetchError: String?, recovered: () -> Unit) {
    // The nickname is held only while this section stays composed.
    var nickname by remember { mutableStateOf("") }
    cardFetchError?.let { PlainText(it) }
    val status = recovery.value
    // Once a status is loaded the code can no longer be edited, keeping it matched to the preview.
    OutlinedTextField(input, onInput, Modifier.fillMaxWidth().testTag("recovery-code"), enabled = status == null, label = TeamSecurityLabels.pasteRecoveryCodeLabel)
    if (status == null) {
        Button({ ui.call(scope) { loadRecoveryPreview(api, input, recovery) } }, enabled = !ui.busy && input.isNotBlank(), content = TeamSecurityLabels.checkRecoveredTeamLabel)
        return
    }
    CardBlock {
        Text("将恢复 ${status.teamName}", fontWeight = FontWeight.Bold)
        PlainText("你将成为新管理员。该队所有旧设备、未用邀请、配对和观看授权立即失效；原直播和历史链接关闭。比赛档案保留，需要重新邀请成员并重新设置观看方式。核对比赛后再接管记分。")
        OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth().testTag("recovery-nickname"), enabled = !ui.busy, label = TeamSecurityLabels.teamNicknameLabel)
        // The code is parsed again and the nickname trimmed; on completion recovered moves the
        // screen to the review page.
        Button({ ui.mutate(scope, completed = recovered) { prepareManagementRecoveryNick(api, ManagementRecoveryInput.parse(input), status, nickname.trim()) } }, enabled = ui.canPrepare && nickname.isNotBlank(), content = TeamSecurityLabels.restoreAdminLabel)
        // Cancelling clears only the status, unlocking the field with the code still in it.
        OutlinedButton({ recovery.value = null }, enabled = !ui.busy, content = TeamSecurityLabels.cancelCheckLabel)
    }
}

/** After a recovery: the new card, the request still pending, the kept local records. */
@Composable
internal fun reviewSection(
    api: AndroidTeamSharing, ui: SharingUi, scope: CoroutineScope, recoveredTeam: String?, cardFetchError: String?,
    page: MutableState<String>, devices: MutableState<List<PairedTeamDevice>>, selectedTeam: MutableState<String>,
    foreground: MutableState<Boolean>, card: MutableState<SavedManagementCard?>, onArchive: (JsonObject) -> Unit,
) {
    cardFetchError?.let { PlainText(it) }
    // The team name shows only when exactly one directory team has the recovered id.
    ui.state.directory?.teams.orEmpty().singleOrNull { it.id == recoveredTeam }?.let { Text(it.name, fontWeight = FontWeight.Bold) }
    // As on the screen, zero or several matching cards hide the button.
    ui.state.recoveryCards.singleOrNull { it.teamID == recoveredTeam }?.let { saved ->
        Button({ ui.call(scope) { syncSavedCard(api, saved, ui, foreground, card) } }, enabled = !ui.busy, content = TeamSecurityLabels.showRecoveryCardLabel)
    }
    // A pending request can be resumed with retry or archived as pending for later checking.
    ui.state.pending?.let { pending ->
        Button({ ui.retry(scope) }, enabled = !ui.busy, content = TeamSecurityLabels.continueResultLabel)
        OutlinedButton({ ui.call(scope) { archiveAndRefresh(api, pending, ui, page, devices, selectedTeam) } }, enabled = !ui.busy, content = TeamSecurityLabels.keepPendingLabel)
    }
    // Reconnecting is offered only while the stored credential is marked expired.
    if (ui.state.credentialExpired) Button({ ui.call(scope) { reconnectAndRefresh(api, ui) } }, enabled = !ui.busy, content = reconnect)
    if (ui.state.requiresRecoveryReview) {
        Button({ ui.call(scope) { reconcileAndRefreshList(api, ui, page, devices, selectedTeam) } }, enabled = !ui.busy, content = TeamSecurityLabels.keepLocalAndReconcileLabel)
    }
    // Every match across all recovery work gets its own history button; matches without a payload
    // get none.
    ui.state.recoveryWork.flatMap { it.matches }.forEach { match ->
        match.document.payload?.let { payload -> TextButton({ onArchive(payload) }, content = TeamSecurityLabels.viewArchivedHistoryLabel) }
    }
}

/** The selected team's devices, its open outgoing pairing, and for an admin the recovery card. */
@Composable
internal fun devicesHome(
    api: AndroidTeamSharing, ui: SharingUi, scope: CoroutineScope, devices: List<PairedTeamDevice>, selectedTeam: MutableState<String>,
    onNewDevice: () -> Unit, onApprove: () -> Unit, onSelect: (String) -> Unit,
    confirmation: MutableState<SharingConfirmation?>, card: MutableState<SavedManagementCard?>, onRecover: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // No directory gives an empty team list, so the choices and admin block stay empty.
    val teams = ui.state.directory?.teams.orEmpty()
    Choices("球队", teams.associate { it.id to it.name }, selectedTeam.value, onSelect)
    Button(onApprove, enabled = ui.canPrepare, content = TeamSecurityLabels.authorizeMyDeviceLabel)
    OutlinedButton(onNewDevice, enabled = !ui.busy, content = connectNewDevice)
    OutlinedButton(onRecover, enabled = !ui.busy, content = restoreTeamAdmin)
    // Uses the same team and open-status filter as refresh, so the card shows exactly the pairing
    // refresh polls.
    ui.state.outgoingPairing?.takeIf { it.teamID == selectedTeam.value && it.status in setOf("pending", "offered") }?.let { pairing ->
        CardBlock {
            PlainText("待新设备确认：${pairing.targetLabel ?: ""}\n${pairing.phrase}")
            OutlinedButton({ ui.mutate(scope) { cancelPairPairing(api, pairing, selectedTeam) } }, enabled = ui.canPrepare, content = TeamSecurityLabels.revokePendingPairingLabel)
        }
    }
    devices.forEach { device ->
        CardBlock {
            // isCurrent is an integer flag; only the value 1 marks this device.
            Text(device.label + if (device.isCurrent == 1) " · 本机" else "", fontWeight = FontWeight.Bold)
            // Only the last six characters of the id are shown; a shorter id shows whole.
            PlainText("${device.nickname} · ${device.role.title()} · ${device.id.takeLast(6)}")
            OutlinedButton({
                // Removal only queues a confirmation; the screen's dialog clears it and then runs
                // this lambda.
                confirmation.value = SharingConfirmation("移除这台设备？", "${device.label} 将无法继续访问或记分。本队其他设备和其他球队授权保留；管理员设备移除时旧恢复卡同时失效。已导出或离线资料无法远程收回。") {
                    ui.mutate(scope) { prepareRemovalFor(api, device, selectedTeam) }
                }
            }, enabled = ui.canPrepare, modifier = Modifier.testTag("remove-${device.label}"), content = TeamSecurityLabels.removeDeviceLabel)
        }
    }
    // The recovery card block needs exactly one directory team with the selected id and the admin
    // role.
    teams.singleOrNull { it.id == selectedTeam.value && it.role == TeamRole.admin }?.let { team ->
        CardBlock {
            TeamSecurityLabels.recoveryCardTitle()
            // The card reaches the user through the shared card state, which the screen shows as
            // its recovery card dialog.
            OutlinedButton({ ui.call(scope) { refreshRecoveryCard(api, team, ui, lifecycleOwner, card) } }, enabled = !ui.busy, content = TeamSecurityLabels.showRecoveryCardLabel)
            OutlinedButton({ ui.call(scope) { confirmRecoveryRotation(api, team, ui, lifecycleOwner, scope, confirmation) } }, enabled = ui.canPrepare, content = replaceRecoveryCard)
        }
    }
}
