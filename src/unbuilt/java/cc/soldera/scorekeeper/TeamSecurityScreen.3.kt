/*
 * Renders a security form in Compose. Shared error and restore notices and any pending team-share
 * invitation come first, then one panel chosen by the string in openedForm: new-device pairing,
 * post-restore review, approving a pairing, recovery-card recovery, or by default the team's
 * device list. All editable state lives in MutableState parameters owned by the caller, read and
 * written here, while `ui` supplies a read-only snapshot. Each button launches a suspend call on
 * AndroidTeamSharing in the given scope and writes some results back into that state. The flows
 * are ordered: approval claims a request before confirming or rejecting it, and recovery
 * authenticates a card before it can issue a challenge.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cc.soldera.core.DevicePairing
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.PairedTeamDevice
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the security form page: shared notices, the pending share request
// and the panel of the currently opened step.
@Composable
private fun FormContent(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    apiBaseUrl: String,
    openedForm: MutableState<String>,
    authenticatedDevices: MutableState<List<PairedTeamDevice>>,
    teamIDForAction: MutableState<String>,
    statusMessage: MutableState<String?>,
    expandedRecoveryMatch: MutableState<String?>,
    confirmPairingPassword: MutableState<String>,
    remoteName: MutableState<String>,
    newDeviceCode: MutableState<String>,
    selectedPairing: MutableState<DevicePairing?>,
    pairingPassword: MutableState<String>,
    sharingError: MutableState<String?>,
    managementRecoveryStatus: MutableState<ManagementRecoveryStatus?>,
    recoveryBundle: MutableState<String>,
    recoveryTeamID: MutableState<String>,
    revealedSecret: MutableState<String?>,
    finishForm: () -> Unit,
    formPage: ColumnScope
) {
    // Shows the snapshot's error, if any, above every panel, whichever form is open.
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The restore warning appears on every panel while requiresRecoveryReview holds; the review
    // panel's acknowledge button is enabled only in that same state.
    if (ui.state.requiresRecoveryReview) Text("服务恢复后需要核对资料，安全操作暂时停止。", color = MaterialTheme.colorScheme.error)
    val pending = ui.state.pending
    // The invitation card appears above whichever form is open, as long as the state holds a
    // pending invitation.
    if (pending != null) CardBlock {
        Text("收到新队伍共享")
        Text("来自：${pending.invitation.fromDisplayName}")
        Text("发送：${pending.invitation.suggestedTeamName}")
        // With a confirmation in the snapshot, this shows the fingerprint and the approve button;
        // without one, the elvis branch below shows only the button that asks another device to
        // confirm. The let lambda ends in Button, which returns Unit rather than null, so both
        // branches never render together.
        ui.confirmation?.let { confirmation ->
            Spacer(Modifier.height(8.dp))
            Text("请在另一台已管理设备核对以下指纹。收到后会自动通知这台设备完成登记。")
            Text("算法：${confirmation.algorithm}", style = MaterialTheme.typography.labelSmall)
            Text("指纹：", style = MaterialTheme.typography.labelSmall)
            Text(confirmation.formattedFingerprint, textAlign = TextAlign.Center, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium, modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium).padding(16.dp).fillMaxWidth())
            // Approval stays disabled until sharing reports that this invitation's fingerprint
            // confirmation was confirmed, and also while ui.canPrepare is false.
            val confirmed = sharing.hasConfirmedAuthorizationFingerprint(pending.invitation.id, confirmation.id)
            Text(if (confirmed) "管理设备已确认。若账号异常仍可拒绝。" else "请和管理设备核对同一指纹后再授权。")
            Button({
                scope.launch {
                    // Approved leaves the screen as it is. RecoveryCardRequired switches the open
                    // form to the recovery panel, so the user is sent to the recovery-card flow.
                    when (sharing.approveAuthorization(pending.invitation.id, confirmation)) {
                        is AuthorizationApprovalResult.Approved -> Unit
                        is AuthorizationApprovalResult.RecoveryCardRequired -> openedForm.value = "recover"
                    }
                }
            }, enabled = confirmed && ui.canPrepare, modifier = Modifier.fillMaxWidth()) { Text("已核对指纹，确认授权") }
        } ?: Button({ scope.launch { sharing.requestAuthorizationConfirmation(pending.invitation.id) } }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) { Text("请求另一台设备确认指纹") }
        // Rejection needs only ui.canPrepare and is offered whether or not a fingerprint
        // confirmation exists.
        OutlinedButton({ scope.launch { sharing.rejectAuthorization(pending.invitation.id) } }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) { Text("拒绝") }
    }
    // openedForm is a plain string key: "newDevice", "review", "approve" and "recover" pick a
    // panel, and any other value, including the empty string set after a finished review, falls
    // through to the device list.
    when (openedForm.value) {
        "newDevice" -> {
            Text("这台手机作为新设备。请用原设备打开配对请求，选择一支球队并核对短语；只关联该队，不转移比赛记分权。")
            val saved = ui.state.pairing
            val request = saved?.request
            // A request counts as active only while its status is pending or offered and its
            // expiry is still ahead. The clock is read only when this code runs, so an expired
            // request stays active until the next recomposition.
            val active = request != null &&
                request.status in setOf("pending", "offered") && request.expiresAt > System.currentTimeMillis()
            if (request != null) {
                CardBlock {
                    // Adding 500 ms rounds the remaining time to the nearest second, and negatives
                    // clamp to zero. For example, 61,600 ms left gives (61,600 + 500) / 1,000 =
                    // 62, which is shown as 1:02 below.
                    val remaining = ((request.expiresAt - System.currentTimeMillis() + 500) / 1_000)
                        .coerceAtLeast(0)
                    Text("二维码与六位短语用于同一配对。请只在两部手机都能现场核对时使用。", color = MaterialTheme.colorScheme.error)
                    // saved cannot be null here because request came from it; a null progress
                    // state renders nothing inside the card.
                    when (val progress = saved?.state) {
                        is DevicePairingProgressState.Waiting -> {
                            QrCodeImage(progress.qrContent)
                            Text("短语", style = MaterialTheme.typography.labelLarge)
                            Text(
                                request.words.chunked(3).joinToString("\n") { group ->
                                    group.joinToString(" ／ ")
                                },
                                modifier = Modifier.fillMaxWidth().testTag("pairingPhrase"),
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleLarge
                            )
                            // Minutes and seconds come from the rounded value above, and seconds
                            // are zero-padded to two digits. For example, 5 seconds shows as 0:05.
                            Text("有效期 ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}")
                            Button({
                                // Completion also needs the request to be active, so an expired or
                                // already-used request cannot be finished from here even though
                                // cancel stays enabled.
                                scope.launch { sharing.completeDevicePairingForActiveAccount() }
                            }, enabled = active && ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("完成配对并存储密钥")
                            }
                            OutlinedButton({
                                scope.launch { sharing.cancelDevicePairing() }
                            }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("取消握手")
                            }
                        }
                        // While claiming, only a progress indicator and cancel are offered; there
                        // is no action that advances the pairing from this screen.
                        DevicePairingProgressState.Claiming -> {
                            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                            Text("正在请求服务器确认请求者、六位短语与加密交换记录", textAlign = TextAlign.Center)
                            OutlinedButton({
                                scope.launch { sharing.cancelDevicePairing() }
                            }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("取消握手")
                            }
                        }
                        // This stage matches the claiming stage, with only the cancel label
                        // differing.
                        DevicePairingProgressState.AwaitingCredential -> {
                            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                            Text("已确认请求者。正在等待服务器签发短期访问密钥", textAlign = TextAlign.Center)
                            OutlinedButton({
                                scope.launch { sharing.cancelDevicePairing() }
                            }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("取消登记")
                            }
                        }
                        is DevicePairingProgressState.RetryRequired -> {
                            // The retry calls finalizeClaimedDevicePairing, not
                            // completeDevicePairingForActiveAccount, so it continues the claimed
                            // pairing instead of starting the completion step again.
                            Text(
                                "访问密钥尚未完成配对。重试会查询已确认的访问密钥状态，不会重新申请短期访问密钥。",
                                color = MaterialTheme.colorScheme.error
                            )
                            Button({
                                scope.launch { sharing.finalizeClaimedDevicePairing() }
                            }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("重试密钥登记")
                            }
                            OutlinedButton({
                                scope.launch { sharing.cancelDevicePairing() }
                            }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                                Text("取消登记")
                            }
                        }
                        null -> Unit
                    }
                }
            }
            // Manual code entry is hidden while a pairing request is active, so the two paths are
            // not offered together.
            if (!active) {
                OutlinedTextField(newDeviceCode.value, { newDeviceCode.value = it }, Modifier.fillMaxWidth(), enabled = ui.canPrepare, label = { Text("近处密钥") })
                // A code made only of whitespace keeps the redeem button disabled; the text is
                // otherwise passed to redeemNearbyEmbeddingCode unchanged.
                val codeValid = ui.canPrepare && newDeviceCode.value.isNotBlank()
                TextButton({ scope.launch { sharing.redeemNearbyEmbeddingCode(newDeviceCode.value) } }, enabled = codeValid) { Text("通过近处密钥取得服务入口") }
            }
        }
        "review" -> {
            Text("服务恢复备份后，需要重新确认能访问的球队和比赛。之前未完成的邀请、删除和记分交接不会自动继续。")
            Text("本机记录先保留供核对，再获取球队当前已保存的记录。需要补录时，请交给管理员核对；旧记录不会自动覆盖球队比赛。")
            val work = ui.state.recoveryWork
            // Counts preserved matches across all work items. Two items holding 3 and 0 matches
            // give 3.
            val oldEntries = work.sumOf { it.matches.size }
            // Each item with a directory request adds one, plus every match and watch request. One
            // directory request, 1 match request and 2 watch requests give 1 + 1 + 2 = 4.
            val staleAuthority = work.count { it.directoryRequest != null } + work.sumOf { it.matchRequests.size + it.watchRequests.size }
            Text("已保留 $oldEntries 份比赛记录、$staleAuthority 笔待核对操作。")
            if (!ui.state.requiresRecoveryReview) {
                Text("核对已完成。请逐场查看保留记录，需要补录时交给管理员。")
            }
            TextButton({
                scope.launch {
                    // Continued closes the form and clears the loaded devices, the selected team
                    // and the status message, so the default panel starts empty. Waiting and
                    // Unavailable leave everything unchanged, so the user can press again.
                    when (sharing.reviewRecoveryWork()) {
                        RecoveryReviewResult.Continued -> {
                            openedForm.value = ""
                            authenticatedDevices.value = emptyList()
                            teamIDForAction.value = ""
                            statusMessage.value = null
                        }
                        RecoveryReviewResult.Waiting,
                        RecoveryReviewResult.Unavailable -> Unit
                    }
                }
            }, enabled = !ui.busy && ui.state.requiresRecoveryReview) { Text("我已保留本机数据并核对恢复操作") }
            // Each preserved work item gets its own card with its directory request, matches and
            // pending match and watch requests.
            work.forEach { item ->
                CardBlock {
                    Text("恢复前保留记录", style = MaterialTheme.typography.labelLarge)
                    // A missing request time falls back to capturedAt, so the comparison is equal
                    // and the first message is chosen.
                    item.directoryRequest?.let {
                        Text(if (it.kind == "recordTeam") "未完成的队伍记录" else "旧仪表板队伍资料", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (item.requestCreatedAt ?: item.capturedAt >= item.capturedAt) {
                                "该操作可能在恢复备份后尚未被云端接受。"
                            } else {
                                "该操作发生在恢复备份时间之后，可能已被云端处理。请刷新仪表板核对，不要直接重试。"
                            },
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // expandedRecoveryMatch holds a single id, so at most one match is expanded at
                    // a time. Tapping the expanded match again sets it back to null.
                    item.matches.forEach { preserved ->
                        val expanded = expandedRecoveryMatch.value == preserved.id
                        // The heading shows the team returned by awayTeam for the recorded
                        // myTeamSide, then "@", then the home team.
                        Text("${preserved.match.awayTeam(preserved.match.myTeamSide).name} @ ${preserved.match.homeTeam.name}", fontWeight = FontWeight.SemiBold)
                        // A match without a scheduled start shows a fixed label instead of a time.
                        Text(preserved.match.scheduledStartAt?.let { "预定开球：${eventTimeFormat(it)}" } ?: "唯一本机记录")
                        // The past-due check uses the device's current zoned time on each
                        // composition.
                        Text(if (preserved.match.isPastDue(ZonedDateTime.now())) "原定局数已到，双方同意后即可结算。" else "比赛未到正式结束时间；暂停不是平局结束条件。")
                        TextButton({ expandedRecoveryMatch.value = if (expanded) null else preserved.id }) { Text(if (expanded) "隐藏记录" else "核对该比赛记录") }
                        if (expanded) {
                            // An empty log shows a dash for both the first and the last entry
                            // times.
                            Text(preserved.match.log.firstOrNull()?.let { "开始：${eventTimeFormat(it.createdAt)}" } ?: "开始：—")
                            Text(preserved.match.log.lastOrNull()?.let { "最后记录：${eventTimeFormat(it.createdAt)}" } ?: "最后记录：—")
                            // The first count is the current log size. The second adds priorLog,
                            // so 12 logged and 30 prior entries show 12 and 42.
                            Text("局内球数 ${preserved.match.log.size} ／ 本场球数 ${preserved.match.log.size + preserved.match.priorLog.size}")
                            // An empty player list joins to an empty string, which ifBlank
                            // replaces with the "none" label.
                            Text("对方队员：${preserved.match.awayTeam(preserved.match.myTeamSide).players.joinToString("、") { it.name }.ifBlank { "无" }}")
                            Text("清除记录权限由球队成员资格决定；旧记录不保存权限。")
                        }
                    }
                    // Match and watch requests show only a label and a fixed warning, with no
                    // actions attached.
                    item.matchRequests.forEach { Text("未完成：${it.label}", fontWeight = FontWeight.SemiBold); Text("该操作可能在恢复备份后尚未被云端接受。") }
                    item.watchRequests.forEach { Text("待核对本机观看操作", fontWeight = FontWeight.SemiBold); Text("该操作可能在恢复备份后尚未被云端接受。") }
                }
            }
        }
        "approve" -> {
            Text("仅授权你在所选球队的成员身份。请当面或通过可信方式核对新手机上的同一短语，不给其他人使用的手机配对。")
            // Team choice buttons appear only when apiBaseUrl is empty. Otherwise the claim button
            // below depends on teamIDForAction already holding a value.
            if (apiBaseUrl.isEmpty()) {
                ui.state.directory?.teams.orEmpty().forEach { team ->
                    TextButton({
                        teamIDForAction.value = team.id
                    }, enabled = ui.canPrepare && selectedPairing.value == null) { Text(team.name) }
                }
            }
            // Editing the password clears any sharing error. The field is locked once a pairing
            // request has been claimed, so the password used to claim is also the one sent on
            // confirmation.
            OutlinedTextField(
                pairingPassword.value,
                { pairingPassword.value = it; sharingError.value = null },
                Modifier.fillMaxWidth(),
                enabled = ui.canPrepare && selectedPairing.value == null,
                label = { Text("本机二次密码") },
                visualTransformation = PasswordVisualTransformation()
            )
            // A null selection means nothing has been claimed yet; a non-null one switches the
            // panel to the confirm-or-reject card.
            val request = selectedPairing.value
            if (request == null) {
                TextButton({
                    scope.launch {
                        // Whatever claimDevicePairing returns is stored; a null result keeps the
                        // panel on the claim button.
                        selectedPairing.value = sharing.claimDevicePairing(teamIDForAction.value, pairingPassword.value)
                        sharingError.value = null
                    }
                }, enabled = ui.canPrepare && teamIDForAction.value.isNotEmpty() && pairingPassword.value.isNotBlank()) {
                    Text("读取二维码请求")
                }
            } else {
                CardBlock {
                    // A request without claimed words shows a dash in place of the phrase.
                    Text("请求者短语：${request.claimedWords?.joinToString(" ") ?: "—"}")
                    Text("请求时间：${request.requestedAt.short()}")
                    Button({
                        scope.launch {
                            // After confirmDevicePairing returns, the selection, password and
                            // error are cleared without looking at any result, so the panel
                            // returns to its claim state.
                            sharing.confirmDevicePairing(
                                request,
                                pairingPassword.value
                            )
                            selectedPairing.value = null
                            pairingPassword.value = ""
                            sharingError.value = null
                        }
                    }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                        Text("授权队伍范围")
                    }
                    OutlinedButton({
                        scope.launch {
                            // Rejection clears only the selection. The typed password stays, so
                            // another claim can be made without retyping it.
                            sharing.rejectDevicePairing(request)
                            selectedPairing.value = null
                        }
                    }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                        Text("拒绝")
                    }
                }
            }
        }
        "recover" -> {
            Text("原手机仍可用时优先配对；还有其他管理员时请联系对方重新邀请。仅在管理设备都不可用时使用恢复卡。没有恢复卡，不能凭队名或昵称找回管理权。")
            // Both inputs lock once a recovery status exists, so the challenge is always issued
            // for the card that was authenticated.
            OutlinedTextField(
                pairingPassword.value,
                { pairingPassword.value = it },
                Modifier.fillMaxWidth(),
                enabled = ui.canPrepare && managementRecoveryStatus.value == null,
                label = { Text("本机二次密码") },
                visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(
                recoveryBundle.value,
                { recoveryBundle.value = it },
                Modifier.fillMaxWidth(),
                enabled = ui.canPrepare && managementRecoveryStatus.value == null,
                label = { Text("新建或旧版恢复卡文件内容") }
            )
            val status = managementRecoveryStatus.value
            if (status == null) {
                // Authentication needs both a non-blank password and non-blank card text.
                TextButton({
                    scope.launch {
                        when (
                            val result = sharing.authenticateManagementRecoveryBundle(
                                recoveryBundle.value,
                                currentSecondPassword = pairingPassword.value
                            )
                        ) {
                            is ManagementRecoveryAuthenticationResult.Authenticated ->
                                managementRecoveryStatus.value = result.status
                            // Only Authenticated stores a status. Each failure result leaves the
                            // status null, so the fields stay editable for another attempt, and no
                            // message is set here.
                            ManagementRecoveryAuthenticationResult.InvalidBundle,
                            ManagementRecoveryAuthenticationResult.InvalidCurrentSecondPassword,
                            ManagementRecoveryAuthenticationResult.Unavailable -> Unit
                        }
                    }
                }, enabled = ui.canPrepare && pairingPassword.value.isNotBlank() && recoveryBundle.value.isNotBlank()) { Text("验证恢复卡与中央二次密码") }
            } else {
                CardBlock {
                    // The clipboard manager is taken from the composition here and used by both
                    // copy buttons.
                    val recoveryClient = LocalClipboardManager.current
                    Text("恢复卡已验证。App 不保存恢复卡。")
                    // Before any challenge is issued, the code line shows a not-yet-generated
                    // label.
                    Text("短效挑战：${status.challenge?.code ?: "未生成"}")
                    status.challenge?.let { challenge ->
                        QrCodeImage(challenge.qrContent)
                        Text("请只在另一台已登录的可信设备上显示二维码。")
                        Button({
                            recoveryClient.setText(AnnotatedString(challenge.code))
                        }, modifier = Modifier.fillMaxWidth()) { Text("复制恢复短语") }
                        TextButton({ recoveryClient.setText(AnnotatedString(challenge.exportableFileText())) }, modifier = Modifier.fillMaxWidth()) { Text("复制标签与恢复短语") }
                    }
                    // The same button issues the first challenge and regenerates it, passing the
                    // ids, proof and certificate kept in the authenticated status.
                    Button({
                        scope.launch {
                            when (val result = sharing.issueManagementRecoveryChallenge(
                                invitationID = status.invitationID,
                                remoteDeviceID = status.remoteDeviceID,
                                recoveryProof = status.proof,
                                recoveryCertificate = status.certificate
                            )) {
                                is ManagementRecoveryChallengeResult.Issued -> {
                                    // Storing a copy with the new challenge keeps the
                                    // authenticated fields, and clearing the card text and
                                    // password removes them from screen state once they are no
                                    // longer needed.
                                    managementRecoveryStatus.value = status.copy(challenge = result.challenge)
                                    recoveryBundle.value = ""
                                    pairingPassword.value = ""
                                    statusMessage.value = null
                                }
                                is ManagementRecoveryChallengeResult.Waiting ->
                                    statusMessage.value = "正在等待另一台设备授权，请稍后再试。"
                                // Waiting and Unavailable only set a status message and keep the
                                // current challenge.
                                ManagementRecoveryChallengeResult.Unavailable ->
                                    statusMessage.value = "这台设备未登录共享服务。"
                            }
                        }
                    }, enabled = ui.canPrepare, modifier = Modifier.fillMaxWidth()) {
                        Text(if (status.challenge == null) "生成短效恢复挑战" else "重新生成短效恢复挑战")
                    }
                }
            }
            // singleOrNull shows the delete button only when exactly one saved card matches
            // recoveryTeamID; none or several matches hide it.
            ui.state.recoveryCards
                .singleOrNull { it.teamID == recoveryTeamID.value }
                ?.let { saved ->
                    TextButton({
                        scope.launch {
                            sharing.removeLocalManagementRecoveryCard(saved.id)
                            // After deletion, the confirmation password and any revealed secret
                            // are cleared as well.
                            confirmPairingPassword.value = ""
                            revealedSecret.value = null
                        }
                    }, enabled = !ui.busy) { Text("从此设备删除恢复卡") }
                }
        }
        else -> {
            // This default panel lists devices from authenticatedDevices, which the restore review
            // clears and device removal shrinks.
            Text("管理员可管理本队设备，其他成员可管理自己的设备。移除只影响本队；最后一台有效管理设备不能直接移除。")
            TextButton({
                openedForm.value = "newDevice"
            }, enabled = ui.canPrepare) { Text("让另一台设备配对我的队伍") }
            // An outgoing request appears only for the currently selected team and while it is
            // pending or offered. Unlike the new-device panel, expiry is not checked here.
            ui.state.outgoingPairing
                ?.takeIf {
                    it.teamID == teamIDForAction.value &&
                        it.status in setOf("pending", "offered")
                }
                ?.let { request ->
                    CardBlock {
                        Text("配对请求", style = MaterialTheme.typography.labelLarge)
                        Text("短语：${request.words.joinToString(" ")}")
                        Text("短语只在现场向新设备展示，这台设备不会保留。", color = MaterialTheme.colorScheme.error)
                        Text("到期：${request.expiresAt.short()}")
                        TextButton({
                            scope.launch { sharing.cancelDevicePairing(request) }
                        }, enabled = ui.canPrepare) { Text("取消配对") }
                    }
                }
            authenticatedDevices.value.forEach { device ->
                CardBlock {
                    Text(device.displayName, fontWeight = FontWeight.SemiBold)
                    Text(device.id)
                    Text("权限：${device.role}。移除后该设备立即失去这支队伍权限。")
                    TextButton({
                        scope.launch {
                            sharing.removeTeamDevice(teamIDForAction.value, device.id)
                            // The device is dropped from the local list after removeTeamDevice
                            // returns, without a reload, and then finishForm runs.
                            authenticatedDevices.value = authenticatedDevices.value.filterNot { it.id == device.id }
                            finishForm()
                        }
                    }, enabled = ui.canPrepare) { Text("移除设备") }
                }
            }
        }
    }
}

/**
 * Formats epoch milliseconds as month/day and 24-hour time in the default locale and time zone. A
 * new formatter is built on each call.
 */
private fun Long.short(): String = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(this))
