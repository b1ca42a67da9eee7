/*
 * Draws the team sharing form inside a Column, in one of two layouts: the list of joined teams
 * when ui.selectedID is empty, or one selected team's page. The buttons open dialogs by setting
 * the MutableState flags passed in (mint, invite, schedule, pendingConfirm) and archiveTarget,
 * which the caller owns. Network actions go through helpers that take ui, scope and sharing. On
 * the team page, team.role decides which of the archive, admin, member and invitation sections
 * appear. The roster is shown 50 rows at a time, and that count is kept per selected team.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.TeamInvitation
import cc.soldera.core.TeamRole
import kotlinx.coroutines.CoroutineScope

// Content of the team sharing form: notices, recovery and pending items, the
// roster section and the invitation section, with their buttons.
@Composable
private fun ColumnScope.TeamSharingContent(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    owner: LifecycleOwner,
    pendingBusy: MutableState<Boolean>,
    pendingConfirm: MutableState<Boolean>,
    mint: MutableState<Boolean>,
    invite: MutableState<Boolean>,
    schedule: MutableState<Boolean>,
    archiveTarget: MutableState<String>,
    recoveryBusy: MutableState<Boolean>,
    invitationBusy: MutableState<Boolean>,
) {
    Text("仅受邀成员可访问。无需注册账号；本机球队与共享名册独立。")
    Text("进入共享页面后核对设备授权，不会自动上传本机球队或比赛。")
    // The cache notice appears only when the state is not fresh and the directory holds at least
    // one team. A null directory counts as empty through orEmpty.
    if (!ui.fresh && ui.state.directory?.teams.orEmpty().isNotEmpty()) {
        Text("以下为本机缓存；操作先保留在本机，联网核对授权后才会发送。")
    }
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // The reconnect helper receives pendingBusy so it can track its own work, and the button is
    // disabled while ui.busy is set.
    if (ui.state.credentialExpired) {
        Text("这台设备的球队授权已失效。重新接入会生成新设备身份，之后需通过邀请、原设备授权或管理恢复重新取得权限；原操作与本人比赛会留在本机待核对。")
        TextButton(
            onClick = { reconnectDeviceCredential(ui, scope, sharing, pendingBusy) },
            enabled = !ui.busy,
        ) { Text("重新接入并清理失效授权") }
    }

    if (ui.state.requiresRecoveryReview) {
        Text(
            "服务恢复后需要核对，旧操作已保留，当前不会自动重做。",
            color = MaterialTheme.colorScheme.error,
        )
        // The acknowledge helper receives only pendingConfirm, not scope or sharing.
        TextButton(
            onClick = { acknowledgeRecoveryReview(pendingConfirm) },
            enabled = !ui.busy,
        ) { Text("已核对最新共享状态") }
    }

    // The pending request card is drawn only when state.pending is non-null.
    ui.state.pending?.let { pending ->
        CardBlock {
            pendingRequestCard(ui, scope, sharing, pending, pendingBusy)
        }
    }

    // An empty selectedID means no team is chosen, so this branch draws the team list and ends
    // with a return; nothing after it runs in that case.
    if (ui.selectedID.isEmpty()) {
        Row {
            TextButton(onClick = { mint.value = true }, enabled = ui.canPrepare) {
                Text("接入设备")
            }
            TextButton(onClick = { mint.value = true }, enabled = ui.canPrepare) {
                Text("接受邀请")
            }
        }
        TextButton(
            onClick = { pendingConfirm.value = true },
            enabled = ui.enabled && !ui.busy,
        ) { Text("刷新最新状态") }
        TextButton(
            onClick = { pendingConfirm.value = true },
            enabled = ui.enabled && !ui.busy,
        ) { Text("清理本机缓存数据") }
        TextButton(
            onClick = { pendingConfirm.value = true },
            enabled = ui.enabled && !ui.busy,
        ) { Text("删除共享数据") }
        TextButton(
            onClick = { invite.value = true },
            enabled = ui.enabled && !ui.busy,
        ) { Text("移除设备授权") }
        // The button to delete the recovery draft is offered only while recoveryWork has entries.
        if (ui.state.recoveryWork.isNotEmpty()) {
            TextButton(
                onClick = { pendingConfirm.value = true },
                enabled = !ui.busy,
            ) { Text("删除本设备恢复草稿") }
        }
        Text("已加入的球队", fontWeight = FontWeight.Bold)
        // When sharing is disabled the empty-list message is hidden, but any cached teams still
        // get a card from the loop below.
        if (ui.enabled && ui.state.directory?.teams.isNullOrEmpty()) Text("尚未加入共享球队。")
        for (team in ui.state.directory?.teams.orEmpty()) {
            CardBlock { teamCard(team, ui, scope) }
        }
        return
    }

    val team = ui.team
    val roster = ui.roster
    // A non-empty selectedID with a null ui.team stops here, before any team field is read.
    if (team == null) {
        Text("球队不可用，请刷新核对。")
        return
    }

    Text(team.name, fontWeight = FontWeight.Bold)
    Text(team.role.title())
    TextButton(
        onClick = { schedule.value = true },
        enabled = ui.enabled && !ui.busy,
    ) { Text("手动上传比赛至共享球队…") }
    TextButton(
        onClick = { pendingConfirm.value = true },
        enabled = !ui.busy,
    ) { Text("校正最新共享比赛") }
    // Uploading the roster is limited to admins and also needs a loaded roster.
    if (team.role == TeamRole.admin) {
        TextButton(onClick = { mint.value = true }, enabled = ui.canPrepare && roster != null) {
            Text("上传当前本机球队名册…")
        }
    }

    Text("现役名单与停用档案", fontWeight = FontWeight.Bold)
    if (team.role != TeamRole.member) {
        // This entry sets archiveTarget to an empty ID, while each row's button below stores that
        // player's sourceID. The two entries differ only in that value before mint is raised.
        TextButton(
            onClick = {
                archiveTarget.value = ""
                mint.value = true
            },
            enabled = ui.canPrepare && roster != null,
        ) {
            Text("停用共享球员…")
        }
    }
    val rosterToken = ui.selectedID
    // Number of roster rows shown; starts over when another team is selected.
    val players = remember(rosterToken) { mutableIntStateOf(50) }
    // Shows the first players.intValue entries. With 120 players, 50 rows are visible, then 100,
    // then all 120 after two taps. A null roster shows no rows.
    val visible = if (roster == null) null else roster.players.take(players.intValue)
    for (player in visible.orEmpty()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // The name falls back from the Chinese name to the English name, then to a
                // placeholder, skipping blank values at each step.
                Text(player.chineseName.ifBlank { player.englishName.ifBlank { "未填写姓名" } })
                // The numbers are joined like "#7 / #23". archived is compared with true, so a
                // null value counts as active.
                Text("${player.numbers.joinToString(" / ") { "#$it" }}${if (player.archived == true) " · 已停用" else ""}")
                // Shows the last six characters of the ID; shorter IDs appear whole.
                Text("身份编号 ${player.sourceID.takeLast(6)}")
            }
            if (team.role != TeamRole.member) {
                TextButton(
                    onClick = {
                        archiveTarget.value = player.sourceID
                        mint.value = true
                    },
                    enabled = ui.canPrepare,
                ) { Text("停用…") }
            }
        }
    }
    // The "more" button shows while the count is below the roster size. With 120 players, 100 <
    // 120 shows it, and after one more tap 150 hides it; take never reads past the end.
    if (roster != null && players.intValue < roster.players.size) {
        TextButton({ players.intValue += 50 }) { rosterToggleLabel(roster, players) }
    }

    if (team.role == TeamRole.admin) {
        TextButton(onClick = { invite.value = true }, enabled = !ui.busy) { Text("管理更换登录") }
        TextButton(onClick = { invite.value = true }, enabled = ui.canPrepare) { Text("共享恢复状态与草稿") }
        // The recovery card section appears only when exactly one card matches this team's id;
        // zero or duplicate matches hide it.
        ui.state.recoveryCards.singleOrNull { it.teamID == team.id }?.let { card ->
            Text(if (card.confirmedSaved) "管理恢复卡已标记另存" else "请另存管理恢复卡，设备遗失后可找回管理权")
            TextButton(
                onClick = { onRecoveryCardAction(ui, scope, sharing, team, owner, recoveryBusy) },
                enabled = !ui.busy,
            ) { Text("签发管理恢复卡") }
        }
        TextButton(
            onClick = { onTeamRecheck(ui, scope, sharing, team, owner, pendingBusy) },
            enabled = ui.canPrepare,
        ) { Text("重新检查") }
        Text("成员管理", fontWeight = FontWeight.Bold)
        for (member in ui.members) {
            CardBlock { memberCard(member, ui, scope, sharing, team, pendingBusy) }
        }
        Text("邀请成员", fontWeight = FontWeight.Bold)
        Text("同一球队使用固定链接，可邀请多人，以成员身份加入。加入后管理员可调整为记录员。")
        // fixedInvitations is keyed by team id. An existing link offers revoke and copy, and a
        // missing one offers the create button instead.
        val fixed = ui.state.fixedInvitations[team.id]
        if (fixed != null) {
            // Unlike its neighbours, revoking is also blocked while a recovery review is pending.
            TextButton(
                onClick = { revokeFixedInvitation(fixed, invitationBusy) },
                enabled = ui.enabled && !ui.busy && !ui.state.requiresRecoveryReview,
            ) { Text("停用并重新生成固定链接") }
            TextButton(
                onClick = { onCreateFixedInvitation(ui, scope, sharing, team, pendingBusy) },
                enabled = ui.canPrepare,
            ) { Text("复制固定邀请链接") }
        } else {
            TextButton(
                onClick = { onCreateFixedInvitationFirst(ui, scope, sharing, team) },
                enabled = ui.canPrepare,
            ) { Text("邀请管理员") }
        }
        // Each listed invitation becomes a button whose tap passes that invitation to
        // onRevokeInvitation.
        for (invitation in ui.invitations) {
            TextButton(
                onClick = { onRevokeInvitation(invitation, ui, scope, sharing, team, pendingBusy) },
                enabled = ui.canPrepare,
            ) { invitationLabel(invitation) }
        }
    }
    // This sits outside the admin block, so every role on a selected team sees it, gated only by
    // canPrepare.
    TextButton(
        onClick = { onCreateTeamInvitation(ui, scope, sharing, team, pendingBusy) },
        enabled = ui.canPrepare,
    ) { Text("创建邀请") }
}

/**
 * Uses a RowScope receiver because TextButton content runs in a RowScope. The label combines the
 * invitee's displayName with the title of the role's invitation.
 */
@Composable
private fun RowScope.invitationLabel(invitation: TeamInvitation) {
    Text("为 ${invitation.displayName} 创建${invitation.role.title()}邀请")
}
