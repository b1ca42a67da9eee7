package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.DevicePairing
import cc.soldera.core.TeamServiceLink
import kotlinx.coroutines.CoroutineScope

// Card content for a selected pairing: shows the phrase and the pairing details, then either
// the pending authorisation with its revoke button or the confirmation controls.
@Composable
private fun ColumnScope.TeamSecurityCardBlock(
    pairing: DevicePairing,
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    pairingState: MutableState<DevicePairing?>,
    confirmChecked: MutableState<Boolean>,
    pairingCode: MutableState<String>,
    notice: MutableState<String>
) {
    Text(pairing.phrase, fontWeight = FontWeight.Bold)
    // Missing details show as empty text.
    Text(
        "新设备：${pairing.targetLabel ?: ""}\n" +
            "球队：${pairing.teamName ?: ""}\n" +
            "你的身份：${pairing.nickname ?: ""} · ${pairing.role?.title() ?: ""}"
    )
    // The revoke view applies only when this device's outgoing pairing is this pairing and its
    // status is "offered". The early return then hides the phrase checkbox and send button.
    if (ui.state.outgoingPairing?.id == pairing.id && ui.state.outgoingPairing?.status == "offered") {
        Text("已授权，等待新设备确认完成。记分权保持原状。")
        // Only after a successful cancel are the selection, checkbox and typed code cleared, which
        // closes the card.
        TextButton(onClick = { ui.mutate(scope, afterSuccess = { pairingState.value = null; confirmChecked.value = false; pairingCode.value = "" }) { notice.value = sharing.cancelPairing(pairing) } }, enabled = ui.canPrepare) { Text("撤销授权") }
        return
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Checkbox(
            checked = confirmChecked.value,
            onCheckedChange = { confirmChecked.value = it },
            enabled = ui.canPrepare
        )
        Text("我确认两台手机的短语一致")
    }
    // Sending needs the phrase checkbox ticked. The link is built from the code text held when this pairing was shown.
    val shownCode = remember(pairing) { pairingCode.value }
    TextButton(onClick = { val link = TeamServiceLink.pairing(shownCode); ui.mutate(scope) { sharing.requestPairingCode(pairing, link) } }, enabled = ui.canPrepare && confirmChecked.value) { Text("发送配对码") }
    // This is enabled whenever no call is running. It keeps the typed code so it can be looked up
    // again.
    TextButton(onClick = { pairingState.value = null; confirmChecked.value = false }, enabled = !ui.busy) { Text("取消") }
}

// Handlers for the code and nickname fields and the lookup button elsewhere on the screen.
private fun onPairingCodeChange(pairingCode: MutableState<String>, value: String) {
    pairingCode.value = value
}

private fun onNicknameChange(nickname: MutableState<String>, value: String) {
    nickname.value = value
}

private fun lookUpPairingCode(
    ui: SharingUi,
    scope: CoroutineScope,
    pairingCode: MutableState<String>,
    sharing: AndroidTeamSharing,
    pairingState: MutableState<DevicePairing?>
) {
    // The code is read before the call starts, so later edits do not change this lookup.
    val code = pairingCode.value
    ui.call(scope) { pairingState.value = sharing.findPairing(code) }
}
