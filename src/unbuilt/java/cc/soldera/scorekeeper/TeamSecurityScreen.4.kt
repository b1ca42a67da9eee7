/*
 * Builds the recovery parts of the team-sharing screen. Each action goes through ui.call on the
 * given scope and passes the current ui.state to AndroidTeamSharing. Steps the user cannot take
 * back, such as archiving a request or starting a restore check, are not run directly. They are
 * stored as the action of a SharingConfirmation in the shared confirmation state. Kept match
 * payloads open offline by being written into the shared offline state.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.PendingDirectoryRequest
import cc.soldera.core.PreservedRecoveryWork
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private fun startSharingAction(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    qr: MutableState<TeamQrPayload?>,
    invite: MutableState<StringMap>,
    offline: MutableState<JsonObject?>,
) {
    // A refresh uses the same ui.call path as every other action here, with the current state
    // passed in.
    ui.call(scope) { sharing.refresh(ui.state) }
}

@Composable
private fun ColumnScope.RecoveryRequestCard(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    request: PendingDirectoryRequest,
    confirmation: MutableState<SharingConfirmation?>,
    qr: MutableState<TeamQrPayload?>,
    invite: MutableState<StringMap>,
    offline: MutableState<JsonObject?>,
) {
    Text("有一笔操作尚未确认，请续取原请求。")
    // Resuming is disabled while a call is running and once the state requires recovery review.
    TextButton(onClick = { ui.retry(scope) }, enabled = !ui.busy && !ui.state.requiresRecoveryReview) { Text("续取原请求") }
    // Statuses for which the original request cannot simply be retried
    if (ui.state.lastFailure?.status in setOf(400, 403, 404, 409, 410, 413, 426)) {
        // Archiving only fills the confirmation; the keep call runs when that stored action is
        // invoked. Unlike retry, this button ignores requiresRecoveryReview.
        TextButton(
            onClick = {
                confirmation.value = SharingConfirmation("保留原请求待核对", "原操作可能已执行，请先核对当前资料。归档后不会自动重新提交。") {
                    ui.call(scope) { sharing.keepPendingDirectoryRequestForReview(request, ui.state) }
                }
            },
            enabled = !ui.busy,
        ) { Text("保留待重核") }
    }
}

private fun startRestoreCheck(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    confirmation: MutableState<SharingConfirmation?>,
    qr: MutableState<TeamQrPayload?>,
    invite: MutableState<StringMap>,
    offline: MutableState<JsonObject?>,
) {
    // restorePreservedDirectoryRecovery runs only when the stored confirmation action is invoked,
    // not when this function is called.
    confirmation.value = SharingConfirmation("开始核对恢复后的资料？", "本机旧记录会保留，之前未完成的操作不会继续。已失效的访问、邀请和观看链接不会恢复。") {
        ui.call(scope) { sharing.restorePreservedDirectoryRecovery(ui.state) }
    }
}

@Composable
private fun ColumnScope.PreservedWorkCard(work: PreservedRecoveryWork, offline: MutableState<JsonObject?>) {
    Text("恢复前保留记录", fontWeight = FontWeight.Bold)
    work.matches.forEach { match ->
        Text("比赛 ${match.document.id.takeLast(6)} · 修订 ${match.document.revision}")
        // Matches without a payload get no offline button.
        match.document.payload?.let { payload ->
            TextButton(onClick = { offline.value = payload }) {
                Text("离线查看")
            }
        }
    }
    // Kept requests are shown as text only, and nothing here submits them again.
    work.directoryRequest?.let { Text("球队操作 ${it.id.takeLast(6)} · 已保留，不会自动重做") }
    work.matchRequests.forEach { Text("比赛交接 ${it.gameID.takeLast(6)} · 已保留，不会自动重做") }
    work.watchRequests.forEach { Text("观看操作 ${it.gameID.takeLast(6)} · 已保留，不会自动重做") }
}
