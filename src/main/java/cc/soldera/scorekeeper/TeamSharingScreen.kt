/*
 * Builds a team-sharing screen around a SharingUi made from the AndroidTeamSharing api. It
 * refreshes once, records the id of the last completed directory request as a baseline, and then
 * opens result dialogs only for completions newer than that baseline. Dialogs holding invitations,
 * role links and recovery cards set the secure window flag and are cleared by lifecycle events.
 * Editor, security, lifecycle-approval and shared-match pages open when their nullable or boolean
 * state is set and close by resetting it. An incoming join or pair link picks the initial editor
 * or security page.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.soldera.core.DirectoryRequestKind
import cc.soldera.core.FixedTeamInvitation
import cc.soldera.core.IncomingTeamLink
import cc.soldera.core.IncomingTeamLinkKind
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.Team
import cc.soldera.core.TeamRole
import cc.soldera.core.TeamSecurityAction
import cc.soldera.core.qr
import cc.soldera.core.teamServiceQr
import kotlinx.serialization.json.jsonPrimitive

/**
 * The when is exhaustive over the three roles, so adding a role makes this expression fail to
 * compile until a label is given.
 */
fun TeamRole.title(): String = when (this) {
    TeamRole.admin -> "管理员"
    TeamRole.scorer -> "记录员"
    TeamRole.member -> "成员"
}

@Composable
fun TeamSharingScreen(
    api: AndroidTeamSharing,
    localTeams: List<Team>,
    incoming: IncomingTeamLink? = null,
    dismiss: () -> Unit
) {
    // Keyed on api: recompositions reuse the same SharingUi, and a different api instance gets a
    // fresh one.
    val ui = remember(api) { SharingUi(api) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These remember calls have no keys, so the incoming link is read only on first composition; a
    // later change of incoming does not reopen the editor.
    val editorRequest = remember { mutableStateOf(if (incoming?.kind == IncomingTeamLinkKind.join) "join" else null) }
    val editingPlayer = remember { mutableStateOf<SharedRosterPlayer?>(null) }
    // A pair link opens the security page in the "approve" mode at once.
    val securityRequest = remember { mutableStateOf(if (incoming?.kind == IncomingTeamLinkKind.pair) "approve" else null) }
    val lifecycleRequest = remember { mutableStateOf<String?>(null) }
    val matches = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<SharingConfirmation?>(null) }
    val invite = remember { mutableStateOf<FixedTeamInvitation?>(null) }
    val roleLink = remember { mutableStateOf<String?>(null) }
    val shownCard = remember { mutableStateOf<SavedManagementCard?>(null) }
    val baselineRequest = remember { mutableStateOf<String?>(null) }
    val baselineReady = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Sensitive dialogs are dropped whenever the lifecycle moves.
        val observer = LifecycleEventObserver { _, _ ->
            invite.value = null
            roleLink.value = null
            shownCard.value = null
            confirm.value = null
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the owner changes, stops events from an old
        // lifecycle from clearing this screen's dialogs.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The id of the completion already present after the first refresh becomes the baseline, so an
    // earlier result cannot reopen its dialog when the screen opens.
    LaunchedEffect(api) {
        ui.call(scope) {
            api.refresh()
            baselineRequest.value = api.state().lastCompletion?.request?.id
            baselineReady.value = true
        }
    }
    // Runs when the latest completion id or readiness changes. Example: baseline "r1", new
    // completion "r2" passes the guard and moves the baseline to "r2", so the same completion is
    // never handled twice.
    LaunchedEffect(ui.state.lastCompletion?.request?.id, baselineReady.value) {
        val c = ui.state.lastCompletion
        if (!baselineReady.value || c == null || c.request.id == baselineRequest.value) return@LaunchedEffect
        baselineRequest.value = c.request.id
        // The created team's id is read from the response and becomes the selection; singleOrNull
        // yields null for zero or several matching cards, leaving the card dialog closed.
        if (c.request.kind == DirectoryRequestKind.create) {
            c.response["teamID"]?.jsonPrimitive?.content?.let { id ->
                ui.selectedID = id
                // Only a single matching card is shown.
                shownCard.value = ui.state.recoveryCards.singleOrNull { it.teamID == id }
            }
        }
        // Only shown while resumed, so a completion arriving in the background does not pop up a
        // QR dialog; a missing invitation for the team leaves it closed.
        if (c.request.kind == DirectoryRequestKind.fixedInvite && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            invite.value = ui.state.fixedInvitations[c.request.teamID]
        }
        // A role invitation's one-time link is shown the same way.
        if (c.request.kind == DirectoryRequestKind.invite && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // The token comes from the request body, not the response; without a token roleLink
            // stays null and no dialog opens.
            roleLink.value = c.request.body["token"]?.jsonPrimitive?.content?.let { "https://teamlink.example/join#$it" }
        }
        // After a recovery rotation the team's new card is opened, again only while resumed.
        if (c.request.securityAction == TeamSecurityAction.recoveryRotate &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            shownCard.value = ui.state.recoveryCards.singleOrNull { it.teamID == c.request.teamID }
        }
        // Finishing a join that came from an incoming join link closes the whole sharing screen.
        if (c.request.kind == DirectoryRequestKind.join &&
            incoming?.kind == IncomingTeamLinkKind.join
        ) dismiss()
    }
    // The title falls back when no team is selected. Back is ignored while busy and otherwise goes
    // through handleBack; refresh runs inside ui.call.
    FormPage(
        ui.team?.name ?: "球队共享",
        ui.busy,
        !ui.busy,
        "shared-refresh",
        "刷新",
        { if (!ui.busy) handleBack(ui, dismiss) },
        { ui.call(scope) { refreshSharingUi(ui) } },
        dismissLabel = "返回"
    ) {
        // These actions appear only while the state reports an expired credential or a pending
        // recovery review.
        if (ui.state.credentialExpired) TextButton({ reconnectConfirm(ui, scope, api, confirm) }, enabled = !ui.busy, content = reconnect)
        if (ui.state.requiresRecoveryReview) TextButton({ reviewSelected(securityRequest) }, enabled = !ui.busy, content = verifyAfterRestore)
        // The content only reports choices through callbacks that set state here; the dialogs and
        // pages below react to that state.
        TeamSharingContent(
            ui,
            scope,
            api,
            lifecycleOwner,
            onConfirm = { confirm.value = it },
            onSecurity = { securityRequest.value = it },
            onEditor = { editorMode, player ->
                editingPlayer.value = player
                editorRequest.value = editorMode
            },
            onLifecycle = { lifecycleRequest.value = it },
            onMatches = { matches.value = true },
            onCard = { shownCard.value = it },
            onInvitation = { invite.value = it }
        )
    }
    // Read once per composition so each branch below sees one consistent value.
    val editorKind = editorRequest.value
    val securityPage = securityRequest.value
    val lifecycleApproval = lifecycleRequest.value
    // Any dismissal clears the confirmation; the button composables receive the same state to
    // clear it after acting.
    confirm.value?.let { sharingConfirmation ->
        AlertDialog(
            onDismissRequest = {
                confirm.value = null
            },
            title = { ConfirmTitle(sharingConfirmation) },
            text = { ConfirmMessage(sharingConfirmation) },
            confirmButton = { ConfirmButton(sharingConfirmation, confirm) },
            dismissButton = { CancelButton(confirm) })
    }
    invite.value?.let { fixedTeamInvitation ->
        val qr = remember(fixedTeamInvitation.token) {
            val code = fixedTeamInvitation.qr()
            Bitmap.createBitmap(code.pixels, code.width, code.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        AlertDialog(onDismissRequest = { invite.value = null }, properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn
        ), title = { Text("团队邀请二维码") }, text = {
            InvitationContent(qr, fixedTeamInvitation, context)
        }, confirmButton = {
            CopyLinkButton(lifecycleOwner, context, fixedTeamInvitation)
        }, dismissButton = {
            CloseInvitationButton(invite)
        })
    }
    // Same QR handling as the fixed invitation, keyed on the link itself.
    roleLink.value?.let { url ->
        val qr = remember(url) {
            val code = teamServiceQr(url)
            Bitmap.createBitmap(code.pixels, code.width, code.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        AlertDialog(onDismissRequest = { roleLink.value = null }, properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn
        ), title = { Text("团队邀请二维码") }, text = {
            Column { Image(qr, "球队邀请二维码", Modifier.size(210.dp)); Text(url) }
        }, confirmButton = {
            TextButton({ SharingClipboard.copy(context.applicationContext, "球队邀请", url) }, content = copyInviteLink)
        }, dismissButton = {
            TextButton({ roleLink.value = null }, content = done)
        })
    }
    shownCard.value?.let { card ->
        val revealed = remember(card.teamID, card.version) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = {
                shownCard.value = null
                ui.call(scope) { refreshSharingUi(ui) }
            },
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn
            ),
            title = { Text("加密恢复凭据") },
            text = {
                SharingCardColumn(card, context, lifecycleOwner, revealed)
            },
            confirmButton = {
                DestructiveButton("重新生成") {
                    // Hides the old card before the rotation starts.
                    revealed.value = false
                    ui.call(scope) {
                        // Rotation uses the current recovery status for the card's team;
                        // sendPending then pushes it, and its completion reopens the new card.
                        rotateRecoveryCard(api, api.recoveryStatus(card.teamID))
                        api.sendPending()
                        // The dialog closes only after the rotation is sent; the new card is then
                        // opened by the completion effect above.
                        shownCard.value = null
                    }
                }
            },
            dismissButton = {
                TextButton({
                    // Done behaves like dismissal: close, then refresh.
                    shownCard.value = null
                    ui.call(scope) { refreshSharingUi(ui) }
                }) { Text("完成") }
            }
        )
    }
    // In "join" mode the editor receives the incoming link's url; other modes receive an empty
    // string. Closing only clears the request and does not refresh.
    if (editorKind != null) {
        SharingEditor(
            api,
            ui,
            scope,
            editorKind,
            localTeams,
            editingPlayer.value,
            incoming?.url.orEmpty().takeIf { editorKind == "join" }.orEmpty()
        ) {
            editorRequest.value = null
        }
    }
    // The pairing url is passed only when the screen was opened from a pair link.
    if (securityPage != null) {
        TeamSecurityScreen(
            api,
            securityPage,
            ui.selectedID,
            incoming?.takeIf { it.kind == IncomingTeamLinkKind.pair }?.url.orEmpty()
        ) {
            securityRequest.value = null
            // A pair-link session ends the whole sharing screen; otherwise the data is refreshed.
            if (incoming?.kind == IncomingTeamLinkKind.pair) dismiss() else ui.call(scope) { refreshSharingUi(ui) }
        }
    }
    if (lifecycleApproval != null) {
        // The approval page works on the currently selected team and refreshes on close.
        TeamLifecycleScreen(
            api,
            lifecycleApproval,
            ui.selectedID
        ) {
            lifecycleRequest.value = null
            ui.call(scope) { refreshSharingUi(ui) }
        }
    }
    // Shared matches are listed for the selected team; closing clears the flag and refreshes.
    if (matches.value) SharedMatchesScreen(
        api,
        ui.selectedID
    ) {
        matches.value = false
        ui.call(scope) { refreshSharingUi(ui) }
    }
}
