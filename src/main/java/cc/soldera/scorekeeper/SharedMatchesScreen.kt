/*
 * Lists a team's shared games and, below them, this device's finished games that can still be sent
 * to the team. refresh reads the listing, swaps in the full document of the one selected game and
 * loads its viewers, and the screen's buttons run suspending API calls through ui.call on one
 * coroutine scope. Watch changes go prepare, send, reload, in that order. Handoffs go prepare,
 * send, reload too. Two nullable states, confirm and link, each open an AlertDialog while set.
 * Setting confirm defers an action until the user confirms it.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import cc.soldera.core.Game
import cc.soldera.core.HistoricalWatchMode
import cc.soldera.core.MatchControl
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument
import cc.soldera.core.TeamRole
import cc.soldera.core.canManageWatch
import cc.soldera.core.finalForWatching
import cc.soldera.core.liveAvailable
import cc.soldera.core.sharedLiveURL
import cc.soldera.core.teamAuditTitle
import cc.soldera.core.watchMode
import cc.soldera.core.watchURL
import cc.soldera.core.watchViewQr
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Gives the option labels for the watch-mode choice, where options are keyed by enum name.
 */
private fun HistoricalWatchMode.title(): String = when (this) {
    HistoricalWatchMode.restricted -> "指定人员观看"
    HistoricalWatchMode.closed -> "关闭"
}

/**
 * The team's games; the chosen one is read whole (a listing leaves its payload out), with who may
 * watch it where this member manages that. A game no longer listed is no longer chosen.
 */
internal suspend fun refresh(
    ui: SharingUi, api: AndroidTeamSharing, teamID: String,
    viewers: MutableState<MatchViewers>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String>
) {
    // The listing comes first; only the selected game is then fetched in full.
    val listed = api.matches(teamID)
    // If selected is empty, matches no listed game, or matches more than one, chosen is null and
    // no full read is made.
    val chosen = listed.singleOrNull { it.id == selected.value }?.let { api.match(teamID, it.id) }
    // Keeps the listing's order and replaces only the selected entry with its full document.
    rows.value = listed.map { listedOne -> chosen?.takeIf { it.id == listedOne.id } ?: listedOne }
    // Clears the selection when the game is gone, so a vanished game stays unselected on the next
    // refresh.
    selected.value = chosen?.id.orEmpty()
    // Falls back to empty lists rather than keeping the old ones, so viewers of a previous game,
    // or of one this member cannot manage, are never shown.
    viewers.value = chosen?.takeIf { it.canManageWatch }?.let { api.viewers(teamID, it.id) } ?: MatchViewers(emptyList(), emptyList())
    ui.state = api.state()
}

/**
 * A shared team's games. The chosen one shows its watch settings (historical watch mode, the members
 * and outside viewers who may watch, viewer invitations, this member's own link), its watch links with
 * their QR, shared live and the scoring handoff; below them, this device's finished iOS games whose
 * history can be sent to the team.
 */
@Composable
fun SharedMatchesScreen(api: AndroidTeamSharing, teamID: String, dismiss: () -> Unit) {
    // Keyed on api, so a new api gets a new SharingUi; teamID becomes its selected team.
    val ui = remember(api) { SharingUi(api).apply { selectedID = teamID } }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // An empty string in selected means no game is chosen.
    val viewers = remember { mutableStateOf(MatchViewers(emptyList(), emptyList())) }
    val rows = remember { mutableStateOf<List<SharedMatchDocument>>(emptyList()) }
    val selected = remember { mutableStateOf("") }
    // Participant devices of the selected game, each JSON object flattened to string values such
    // as id, label, nickname and isWriter.
    val devices = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val sources = remember { mutableStateOf<List<Pair<String, Game>>>(emptyList()) }
    val previews = remember { mutableStateOf<Map<String, JsonObject>>(emptyMap()) }
    // While link is non-null the link dialog with its QR is shown, and while confirm is non-null
    // the confirmation dialog is shown.
    val link = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<SharingConfirmation?>(null) }
    val load = sharedMatchesRefreshAction(ui, api, teamID, viewers, rows, selected)
    // Runs on first composition and again when api changes: first the team's games, then this
    // device's archive sources.
    LaunchedEffect(api) { ui.call(scope) { load(); sources.value = api.finalArchiveSources() } }
    // A watch change is prepared, then sent, and the games are read again; [shows] picks the link to
    // open from the game as it now stands.
    fun watch(document: SharedMatchDocument, shows: suspend (SharedMatchDocument) -> String? = { null }, prepare: suspend () -> String) =
        ui.call(scope) {
            prepare()
            sendWatchingAndRefresh(api, document, ui, teamID, viewers, rows, selected)
            // shows sees the refreshed document, not the one captured when the button was built.
            // The default, or a game no longer listed, sets link to null.
            link.value = rows.value.singleOrNull { it.id == document.id }?.let { shows(it) }
        }
    fun handoff(document: SharedMatchDocument, kind: MatchControl, target: String? = null) =
        ui.call(scope) { api.prepareHandoff(document, kind, target, kind == MatchControl.force); api.sendHandoff(document.id); load() }
    FormPage(
        ui.team?.name.orEmpty(),
        ui.busy,
        !ui.busy,
        "shared-matches-refresh",
        "刷新",
        dismiss,
        { ui.call(scope) { refreshSharedMatches(ui, api, teamID, viewers, rows, selected) } },
        dismissLabel = "返回"
    ) {
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Every listed game gets a card, but only the selected card shows controls past its first
        // button.
        for (document in rows.value) CardBlock {
            // Shows only the last six characters of the ID as a short label.
            Text("比赛 ${document.id.takeLast(6)}")
            TextButton({
                // The selection is set before load, so that load fetches this game in full.
                selected.value = document.id
                ui.call(scope) {
                    load()
                    devices.value = api.participants(teamID, document.id).map { device ->
                        device.jsonObject.mapValues { it.value.jsonPrimitive.content }
                    }
                }
            }, Modifier.testTag("match-${document.id}"), !ui.busy, content = SharedMatchesLabels.viewSettingsLabel)
            // Unselected cards stop here.
            if (document.id != selected.value) return@CardBlock
            // A watch change stuck in pending can be resent, or parked for later review.
            if (document.id in ui.state.watchPending) Row {
                TextButton({ ui.call(scope) { sendWatchingAndRefresh(api, document, ui, teamID, viewers, rows, selected) } }, enabled = !ui.busy, content = SharedMatchesLabels.continueResultLabel)
                TextButton({ ui.call(scope) { parkWatchingAndRefresh(api, document, ui, teamID, viewers, rows, selected) } }, enabled = !ui.busy, content = SharedMatchesLabels.keepPendingReviewLabel)
            }
            // A pending handoff can be resent, then the games are reloaded.
            if (document.id in ui.state.matchPending) {
                TextButton({ ui.call(scope) { api.sendHandoff(document.id); load() } }, enabled = !ui.busy, content = SharedMatchesLabels.continueResultLabel)
            }
            if (document.finalForWatching && document.canManageWatch) {
                // Preselects the current mode by name. The chosen name is turned back into the
                // enum with valueOf, and applied only after confirmation.
                Choices(teamAuditTitle("historicalAccessChanged"), HistoricalWatchMode.entries.associate { it.name to it.title() }, document.watchMode.name) {
                    confirm.value = SharingConfirmation(teamAuditTitle("historicalAccessChanged"), "请先确认观看范围；关闭时会撤销指定人员及旧邀请") {
                        watch(document, prepare = prepareWatchModeAction(api, document, HistoricalWatchMode.valueOf(it)))
                    }
                }
            }
            // Restricted mode: managers also get the member and viewer controls, while every
            // member still gets their own web link below.
            if (document.finalForWatching && document.watchMode == HistoricalWatchMode.restricted) {
                if (document.canManageWatch) {
                    for (member in viewers.value.members) Row {
                        Text(member.nickname, Modifier.weight(1f))
                        // The switch shows on when granted is 1. Flipping it prepares a toggle for
                        // that member and sends it.
                        Switch(member.granted == 1, { watch(document, prepare = prepareViewerMemberToggleAction(api, document, member)) }, Modifier.testTag("watch-member-${member.nickname}"), enabled = !ui.busy)
                    }
                    for (viewer in viewers.value.viewers) Row {
                        Text(viewer.nickname, Modifier.weight(1f))
                        // A pending viewer shows both confirm and revoke; a revoked viewer shows
                        // neither.
                        if (viewer.status == "pending") TextButton({ watch(document, prepare = prepareExternalViewerConfirmAction(api, document, viewer)) }, enabled = !ui.busy, content = SharedMatchesLabels.confirmLabel)
                        if (viewer.status != "revoked") TextButton({ watch(document, prepare = prepareExternalViewerRevokeAction(api, document, viewer)) }, enabled = !ui.busy, content = SharedMatchesLabels.revokeViewerLabel)
                    }
                    // Shows the stored history URL without a service call.
                    TextButton({ link.value = document.watchURL }, content = SharedMatchesLabels.shareHistoryLinkLabel)
                    // After the invitation is sent, the link shown is the one now held in
                    // ui.state.watchLinks for this game.
                    TextButton({ watch(document, { ui.state.watchLinks[it.id]?.url(it) }, prepareWatchInvitationAction(api, document)) }, enabled = !ui.busy, content = SharedMatchesLabels.inviteViewerLabel)
                }
                TextButton({ watch(document, { ui.state.watchLinks[it.id]?.url(it) }, prepareWatchTicketAction(api, document)) }, enabled = !ui.busy, content = SharedMatchesLabels.getWebLinkLabel)
            }
            // The live link is offered to any member while live is available, not only to writers.
            if (document.liveAvailable) TextButton({ link.value = document.sharedLiveURL }, content = SharedMatchesLabels.shareUnexpiredLinkLabel)
            // A writer closes an open live. Otherwise a writer may open live only before the game
            // is final, since a final game cannot go live again.
            if (document.canWrite && document.liveAvailable) {
                TextButton({ watch(document) { prepareSharedLiveClose(api, document) } }, enabled = !ui.busy, content = SharedMatchesLabels.closeLiveStreamLabel)
            } else if (document.canWrite && !document.finalForWatching) TextButton({
                confirm.value = SharingConfirmation(teamAuditTitle("liveOpened"), "请核对直播公开范围；终场不能重新开播") {
                    // Opens live, then shows the sharedLiveURL of the refreshed document.
                    watch(document, { it.sharedLiveURL }) { api.sharedLive(document, true, true) }
                }
            }, enabled = !ui.busy, content = SharedMatchesLabels.shareLiveLinkLabel)
            // Null when there is no handoff. The proposal's fields are compared as strings against
            // this device's ID below.
            val proposal = document.handoff?.mapValues { it.value.jsonPrimitive.content }
            // Lists every participant device except this one.
            for (device in devices.value.filter { it["id"] != ui.state.deviceID }) Row {
                Text("${device["label"]} · ${device["nickname"]}", Modifier.weight(1f))
                // A proposal can be made only while none is pending.
                if (document.canWrite && proposal == null) {
                    TextButton({ handoff(document, MatchControl.propose, device["id"]) }, enabled = !ui.busy) { Text(teamAuditTitle("handoff:propose")) }
                }
                // isWriter is compared as the string "true", because device values were flattened
                // to string content.
                if (ui.team?.role == TeamRole.admin && device["isWriter"] != "true") TextButton({
                    confirm.value = SharingConfirmation(teamAuditTitle("handoff:force"), "接管需要管理员明确核对旧设备未同步风险") {
                        handoff(document, MatchControl.force, device["id"])
                    }
                }, enabled = !ui.busy) { Text(teamAuditTitle("handoff:force")) }
            }
            // Accept appears only on the proposal's target device, and cancel only on its source
            // device.
            if (proposal?.get("targetDeviceID") == ui.state.deviceID) {
                TextButton({ handoff(document, MatchControl.accept) }, enabled = !ui.busy) { Text(teamAuditTitle("handoff:accept")) }
            }
            if (proposal?.get("sourceDeviceID") == ui.state.deviceID) {
                TextButton({ handoff(document, MatchControl.cancel) }, enabled = !ui.busy) { Text(teamAuditTitle("handoff:cancel")) }
            }
        }
        // Archives already received by this team are hidden, matched on the key "teamID:gameID".
        for ((backup, game) in sources.value.filter { "$teamID:${it.second.id}" !in ui.state.finalArchiveReceipts }) CardBlock {
            Text("${game.away.name} vs ${game.home.name}")
            (game.playedAt ?: game.startedAt ?: game.endedAt)?.let { Text(formatMatchDate(it, game.playedTimeZoneID)) }
            val staged = ui.state.finalArchivePending["$teamID:${game.id}"]
            // The service's preview: a new game, or one similar to a game the team has, which is taken as
            // independent only once the user confirms it; a ready one is sent.
            val similar = staged?.let { previews.value[it.key] }?.takeIf { it["status"]?.jsonPrimitive?.content == "similar" }
                ?.let { "比赛 ${it.getValue("similarGameID").jsonPrimitive.content.takeLast(6)}" }
            when {
                // A ready preview says whether the game was confirmed as independent or is simply
                // new.
                staged?.previewReady == true -> Text(if (staged.body["independent"]?.jsonPrimitive?.boolean == true) "预览：已确认作为独立比赛" else "预览：新比赛")
                similar != null -> Text("预览：与$similar 相似")
                // A staged game that has a preview which is neither ready nor similar is shown as
                // already in the team.
                staged != null && staged.key in previews.value -> Text("预览：该来源已在球队中")
            }
            // An unstaged game is staged and previewed only after the user confirms sharing the
            // full archive.
            if (staged == null) TextButton({
                confirm.value = SharingConfirmation(teamAuditTitle("historyImported"), "请明确选择共享这份完整终场档案") {
                    ui.call(scope) { api.stageFinalArchive(backup, game.id, teamID, true).key.let { previews.value += it to api.previewFinalArchive(it) } }
                }
            }, enabled = !ui.busy) { Text(teamAuditTitle("historyImported")) }
            else TextButton({
                // Sends once the preview is ready, otherwise previews again, and reloads either
                // way.
                ui.call(scope) { if (staged.previewReady) api.sendFinalArchive(staged.key) else previews.value += staged.key to api.previewFinalArchive(staged.key); load() }
            }, Modifier.testTag("final-${game.id}"), !ui.busy, content = SharedMatchesLabels.continueResultLabel)
            // similar is non-null only when staged is, so staged is present here. Re-previewing
            // with true asks for the game as independent.
            if (similar != null) TextButton({
                confirm.value = SharingConfirmation("作为独立比赛导入", "请确认这场比赛不是$similar，确认后作为另一场比赛导入球队") {
                    ui.call(scope) { previews.value += staged!!.key to api.previewFinalArchive(staged.key, true) }
                }
            }, enabled = !ui.busy) { Text("作为独立比赛导入") }
        }
    }
    // Dismissing only clears confirm, so the deferred action does not run.
    confirm.value?.let {
        AlertDialog({ confirm.value = null }, { ConfirmButton(it, confirm) }, dismissButton = { CancelButton(confirm) }, title = { ConfirmTitle(it) }, text = { ConfirmMessage(it) })
    }
    // The dialog sets the secure window flag while the link and its QR are on screen.
    link.value?.let { url ->
        AlertDialog({ link.value = null }, {
            Row {
                // Sends the URL as plain text through the system share chooser.
                TextButton({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null)) }, content = SharedMatchesLabels.shareLinkLabel)
                TextButton({ SharingClipboard.copy(context, "观赛链接", url) }, content = SharedMatchesLabels.copyLinkLabel)
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, content = SharedMatchesLabels.openInBrowserLabel)
            }
        }, dismissButton = { TextButton({ link.value = null }, content = SharedMatchesLabels.cancelLabel) }, properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn), text = {
            Column {
                // The QR is built once per URL rather than on each recomposition.
                QrCodeImage(remember(url) { watchViewQr(url) }, Modifier.size(208.dp).testTag("watch-qr"))
                Text(url)
            }
        })
    }
}
