/*
 * Compose pieces for a team's security screen: confirming management recovery, saving a new
 * recovery card, confirming a device pairing and removing paired devices. Destructive buttons do
 * not act at once. They put a SharingConfirmation into a shared MutableState, and its action later
 * runs the AndroidTeamSharing mutation through ui.mutate. Most action buttons are enabled only
 * while ui.canPrepare holds.
 */
package cc.soldera.scorekeeper

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.DevicePairing
import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.SavedManagementCard
import kotlinx.coroutines.CoroutineScope

@Composable
private fun RecoveryConfirmContent(
    status: ManagementRecoveryStatus, ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing,
    input: MutableState<String>, cardName: MutableState<String>, confirm: MutableState<SharingConfirmation?>,
    pendingStatus: MutableState<ManagementRecoveryStatus?>,
) {
    Text("将恢复 ${status.teamName}", fontWeight = FontWeight.Bold)
    Text("你将成为新管理员。该队所有旧设备、未用邀请、配对和观看授权立即失效；原直播和历史链接关闭。比赛档案保留，需要重新邀请成员并重新设置观看方式。核对比赛后再接管记分。")
    val canRecover = ui.canPrepare
    // The recovery code and trimmed nickname are read when the button is clicked, not when the
    // lambda is remembered, so later typing is still picked up. The click only stages the
    // confirmation in confirm; approveCurrentDeviceAfterRecoveryMutation runs only from that
    // confirmation's action.
    TextButton(onClick = remember(status, ui, scope, sharing) { { val code = ManagementRecoveryInput.parse(pendingRecoveryText(input)); val label = pendingNickname(cardName).trim(); setPendingConfirmation(confirm, SharingConfirmation("撤销旧授权并恢复管理权？", "请确认球队“${status.teamName}”。现有设备与分享授权将失效，接下来必须另存新恢复卡。") { ui.mutate(scope) { sharing.approveCurrentDeviceAfterRecoveryMutation(code, status, label) } }) } }, enabled = canRecover) { recoveryConfirmLabel() }
    // Clearing sets pendingStatus to null. It depends on !ui.busy rather than ui.canPrepare.
    TextButton(onClick = remember { { setPendingStatus(pendingStatus, null) } }, enabled = !ui.busy) { recoveryClearLabel() }
}

@Composable
private fun SaveRecoveryCardLabel(card: SavedManagementCard) {
    Text("保存新恢复卡 · ${card.teamName}")
}

private fun saveRecoveryCardAction(ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing, card: SavedManagementCard, input: MutableState<String>, pendingCard: MutableState<SavedManagementCard?>) {
    // This goes through ui.call rather than ui.mutate, and it hands ui and both states to the
    // mutation.
    ui.call(scope) { sharing.saveRecoveryCardMutation(card, ui, input, pendingCard) }
}

/**
 * Stores the literal "approve" in the shared action state.
 */
private fun approveAction(action: MutableState<String>) { setPendingAction(action, "approve") }

@Composable
private fun PairingConfirmContent(pairing: DevicePairing, ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing, action: MutableState<String>) {
    // A null targetLabel shows as empty, and the phrase appears on its own line.
    Text("待新设备确认：${pairing.targetLabel ?: ""}\n${pairing.phrase}")
    val canConfirm = ui.canPrepare
    TextButton(onClick = remember(ui, scope, sharing, pairing) { { ui.mutate(scope) { sharing.confirmDeviceMutation(pairing, action) } } }, enabled = canConfirm) { pairingConfirmLabel() }
}

@Composable
private fun DeviceRowContent(device: PairedTeamDevice, ui: SharingUi, scope: CoroutineScope, onRemoveCurrent: () -> Unit, sharing: AndroidTeamSharing, useRecoverySession: MutableState<Boolean>, errorText: MutableState<String>, confirm: MutableState<SharingConfirmation?>, pendingRemoval: MutableState<SharingConfirmation?>) {
    // isCurrent is an integer flag, and only the value 1 marks this device.
    Text(device.label + if (device.isCurrent == 1) " · 本机" else "", fontWeight = FontWeight.Bold)
    // takeLast(6) shows the whole id when it has fewer than six characters.
    Text("${device.nickname} · ${title(device.role)} · ${device.id.takeLast(6)}")
    val deviceCanRemove = ui.canPrepare
    TextButton(onClick = remember(device, ui, scope, onRemoveCurrent, sharing) { {
        // Removal is staged in pendingRemoval, not confirm.
        setPendingConfirmation(pendingRemoval, SharingConfirmation("移除这台设备？", "${device.label} 将无法继续访问或记分。本队其他设备和其他球队授权保留；管理员设备移除时旧恢复卡同时失效。已导出或离线资料无法远程收回。") {
            // removeDeviceCleanupMutation is the mutation body, and the branch below is passed as
            // onDone.
            ui.mutate(scope, onDone = {
                // The current device is handed to onRemoveCurrent; any other device goes through a separate call.
                if (device.isCurrent == 1) onRemoveCurrent() else ui.call(scope) { sharing.revokeDeviceMutation(ui, useRecoverySession, errorText, confirm) }
            }) { sharing.removeDeviceCleanupMutation(device, confirm) }
        })
    } }, enabled = deviceCanRemove) { deviceActionLabel() }
}
