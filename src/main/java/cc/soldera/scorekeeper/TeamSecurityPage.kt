/*
 * Drives the team device security flow as one composable, with a page string switching between the
 * roster, pairing a new device, approving a device, entering recovery and reviewing after
 * recovery. Its state lives in remembered MutableStates, many passed as State objects to section
 * helpers so they read and write the same page, roster, team, card and confirmation values. A
 * lifecycle observer tracks foreground status and clears sensitive dialogs on stop. Launched
 * effects load the screen once, poll the roster while pairing, and react to each new completion
 * from the sharing UI. Three secure dialogs and an archive view are layered over the form, each
 * shown while its value is non-null.
 */
package cc.soldera.scorekeeper

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.TeamSecurityAction
import cc.soldera.core.teamServiceQr
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * initialPage picks the first page and also decides where back leads; teamID seeds both the UI
 * selection and selectedTeam; initialLink prefills the approval code; dismiss closes the screen.
 */
@Composable
fun TeamSecurityScreen(api: AndroidTeamSharing, initialPage: String, teamID: String = "", initialLink: String = "", dismiss: () -> Unit) {
    // The SharingUi is keyed to api, so a different api builds a fresh one with its own busy and
    // error state.
    val ui = remember(api) { SharingUi(api).apply { selectedID = teamID } }; val scope = rememberCoroutineScope()
    val context = LocalContext.current; val lifecycleOwner = LocalLifecycleOwner.current
    // Page and selected team are kept as State objects so loaders such as reloadTeamDevices can
    // change them directly while the delegates read them here.
    val pageState = remember { mutableStateOf(initialPage) }; var page by pageState; val selectedTeamState = remember { mutableStateOf(teamID) }; var selectedTeam by selectedTeamState
    var pairingDeviceLabel by remember { mutableStateOf("我的新 Android 手机") }; var recoveryInput by remember { mutableStateOf("") }
    var approvalCode by remember { mutableStateOf(initialLink) }; var cardFetchError by remember { mutableStateOf<String?>(null) }
    // Recovery status is cleared whenever the recovery input is edited and after a redeem
    // completes.
    val recoveryState = remember { mutableStateOf<ManagementRecoveryStatus?>(null) }; var recovery by recoveryState; var deviceListError by remember { mutableStateOf(false) }
    val devicesState = remember { mutableStateOf<List<PairedTeamDevice>>(emptyList()) }; val confirmationState = remember { mutableStateOf<SharingConfirmation?>(null) }; var confirmation by confirmationState
    val pairingLinkState = remember { mutableStateOf<String?>(null) }; var pairingLink by pairingLinkState; val approvalCardState = remember { mutableStateOf<SavedManagementCard?>(null) }; var approvalCard by approvalCardState
    var recoveredTeam by remember { mutableStateOf<String?>(null) }; var archive by remember { mutableStateOf<JsonObject?>(null) }
    // Starts from the lifecycle's current state so a screen composed while already resumed counts
    // as foreground; afterwards only ON_RESUME sets it true and every other event, ON_PAUSE
    // included, sets it false.
    val inForegroundState = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }; var inForeground by inForegroundState
    // completedRequestID holds the last completion already handled; ready stays false until the
    // initial load sets it.
    val completedRequestIDState = remember { mutableStateOf<String?>(null) }; var completedRequestID by completedRequestIDState; val readyState = remember { mutableStateOf(false) }; val ready by readyState
    // Keyed to the lifecycle owner, so a new owner gets a fresh observer and onDispose removes the
    // old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            inForeground = event == Lifecycle.Event.ON_RESUME
            // Codes, cards and pending confirmations are dropped once the screen is no longer visible.
            if (event == Lifecycle.Event.ON_STOP) { pairingLink = null; approvalCard = null; confirmation = null; deviceListError = false }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // completedRequestID is captured before ready is set, so a completion that already existed on
    // entry is never handled again by the effect below.
    LaunchedEffect(api) { ui.call(scope) { loadTeamSecurityScreen(ui, api, completedRequestIDState, readyState, pageState, devicesState, selectedTeamState) } }
    // Polls the roster every three seconds only while the new-device page is showing and the
    // screen is resumed; changing either key cancels the loop, even mid-delay, and a tick is
    // skipped while a call is busy so reloads do not pile up.
    LaunchedEffect(page, inForeground) { while (page == "newDevice" && inForeground) { delay(3_000); if (!ui.busy) ui.call(scope) { reloadTeamDevices(api, ui, pageState, devicesState, selectedTeamState) } } }
    // Reading lastCompletion during composition makes a new request id change the effect key
    // below.
    val latest = ui.state.lastCompletion
    LaunchedEffect(latest?.request?.id, ready) {
        // Re-read inside the effect so the value acted on is current rather than the one captured
        // at composition.
        val completion = ui.state.lastCompletion
        if (ready && completion != null && completion.request.id != completedRequestID) {
            completedRequestID = completion.request.id
            if (completion.request.securityAction == TeamSecurityAction.recoveryRedeem) {
                recoveryInput = ""; recovery = null
                // Reads teamID from the request body; if it is absent the value is null and no
                // card matches.
                recoveredTeam = completion.request.body["teamID"]?.jsonPrimitive?.content
                // singleOrNull yields null when no card or more than one card matches, so the card
                // dialog opens only for exactly one match.
                if (inForeground) approvalCard = ui.state.recoveryCards.singleOrNull { it.teamID == recoveredTeam }
            }
            // Removing this device ends its access, so the screen closes. Any other completion
            // refreshes the roster if it is showing, once the call that brought it has ended.
            // A rotated card is shown the same way, for the rotated team.
            if (completion.request.securityAction == TeamSecurityAction.recoveryRotate && inForeground) approvalCard = ui.state.recoveryCards.singleOrNull { it.teamID == completion.request.teamID }
            // The roster reload first suspends until busy is false; if the keys change during that
            // wait the effect is cancelled and the reload never runs.
            if (completion.request.securityAction == TeamSecurityAction.deviceRemove && completion.request.targetID == ui.state.deviceID) dismiss()
            else if (page == "devices") { snapshotFlow { ui.busy }.first { !it }; ui.call(scope) { reloadTeamDevices(api, ui, pageState, devicesState, selectedTeamState) } }
        }
    }
    // Any unrecognised page string falls back to the roster title, matching the else branch of the
    // body.
    val title = when (page) { "approve" -> "授权我的新设备"; "recover" -> "恢复球队管理权"; "newDevice" -> "接入这台新设备"; "review" -> "恢复后核对"; else -> "球队设备" }
    FormPage(title, ui.busy, !ui.busy, "refresh-team-security", "刷新", {
        // Back closes the screen from the initial page or the roster; otherwise it returns to the
        // roster. For example, starting on recover and moving to review, one back goes to the
        // roster and a second dismisses.
        if (page == initialPage || page == "devices") dismiss() else { cardFetchError = null; recoveryInput = ""; page = "devices" }
    }, { ui.call(scope) { reloadTeamDevices(api, ui, pageState, devicesState, selectedTeamState) } }, true, ui.error.orEmpty(), dismissLabel = "返回") {
        // Sections change page only through the lambdas given here; choosing a team on the roster
        // sets selectedTeam and then reloads the devices.
        when (page) {
            "newDevice" -> newDeviceSection(api, ui, scope, selectedTeam, pairingDeviceLabel, { pairingDeviceLabel = it }, pairingLink, { pairingLink = it }, { page = "devices" })
            "approve" -> { PlainText("请先通过系统相机扫描你的旧设备二维码，或粘贴手动代码。取消扫描不会创建请求。"); approveSection(ui, scope, api, selectedTeamState, approvalCode, { approvalCode = it }) }
            "recover" -> recoverySection(api, ui, scope, recoveryInput, { recoveryInput = it; recovery = null }, recoveryState, cardFetchError) { page = "review"; cardFetchError = null }
            "review" -> reviewSection(api, ui, scope, recoveredTeam, cardFetchError, pageState, devicesState, selectedTeamState, inForegroundState, approvalCardState, { archive = it })
            else -> devicesHome(api, ui, scope, devicesState.value, selectedTeamState, { page = "newDevice" }, { page = "approve" }, { selectedTeam = it; ui.call(scope) { reloadTeamDevices(api, ui, pageState, devicesState, selectedTeamState) } }, confirmationState, approvalCardState) { page = "recover" }
        }
    }
    // Dismissing clears the pending confirmation, and SecureOn sets the secure window flag so the
    // dialog is kept out of screenshots.
    confirmation?.let { pending -> AlertDialog({ confirmation = null }, { ConfirmButton(pending, confirmationState) }, dismissButton = { DismissButton(confirmationState) }, title = { ConfirmationTitle(pending) }, text = { ConfirmationMessage(pending) }, properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn)) }
    // The QR bitmap is remembered per code, so its ARGB pixels are turned into an image once for
    // each pairing link.
    pairingLink?.let { code ->
        val bitmap = remember(code) { val image = teamServiceQr(code); Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888).asImageBitmap() }
        // Copying happens only while in the foreground; the phrase comes from the pending pairing
        // request, or is empty when there is none.
        AlertDialog({ pairingLink = null }, { Button({ if (inForeground) Clipboard.copy(context, "MLB 记分随身版旧设备授权代码", code) }, content = TeamSecurityLabels.copyPairingLinkLabel) }, dismissButton = { CloseButton(pairingLinkState) }, title = { PlainText("在旧设备选择“授权新设备”") }, text = { QrContent(bitmap, ui.state.pairing?.request?.phrase.orEmpty(), context) }, properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn))
    }
    // The code stays hidden again whenever a different card or version arrives.
    approvalCard?.let { card -> val revealed = remember(card.teamID, card.version) { mutableStateOf(false) }
        // The revealed state is shared by the confirm button and the card text, and closing the
        // dialog clears approvalCard.
        AlertDialog({ approvalCard = null }, { ManagementCardConfirmButton(ui, scope, api, card, revealed, approvalCardState) }, dismissButton = { ManagementCardDismissButton(ui, approvalCardState) }, title = TeamSecurityLabels.recoveryCardTitle, text = { ManagementCardText(card, context, revealed, inForegroundState) }, properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn))
    }
    // The review section supplies the archive, and the history view stays open until its close
    // callback clears it.
    archive?.let { details -> ArchiveGameHistory(details, true, { archive = null }) } }
