/*
 * Drives a team security screen whose current view is a string in `screen`, starting at
 * `startScreen`, with passcode, invite, card, device and transfer values held as remembered
 * Compose state. `refresh` pulls fresh state from `sharing` and then, depending on the view, polls
 * an incoming pairing request or reloads the team's devices. A lifecycle observer tracks whether
 * the screen is resumed and wipes card and confirmation data whenever it pauses or stops. System
 * back goes through `navigateBack`.
 */
package cc.soldera.scorekeeper

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.soldera.core.DevicePairing
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.TeamDirectoryState
import kotlinx.serialization.json.JsonObject

@Composable
fun TeamSecurityScreen(
    sharing: AndroidTeamSharing,
    startScreen: String,
    onBack: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Plain holder rather than Compose state, so changing its fields does not by itself trigger
    // recomposition.
    val ui = remember { SharingUi() }
    var screen by remember { mutableStateOf(startScreen) }
    var teamId by remember { mutableStateOf("") }
    var teamName by remember { mutableStateOf("") }
    var passcode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var invite by remember { mutableStateOf<DevicePairing?>(null) }
    var recoveryStatus by remember { mutableStateOf<ManagementRecoveryStatus?>(null) }
    var cardBackupConfirmed by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<PairedTeamDevice>>(emptyList()) }
    var confirmation by remember { mutableStateOf<SharingConfirmation?>(null) }
    var cardString by remember { mutableStateOf<String?>(null) }
    var savedCard by remember { mutableStateOf<SavedManagementCard?>(null) }
    var copied by remember { mutableStateOf<String?>(null) }
    var transferPayload by remember { mutableStateOf<JsonObject?>(null) }
    // Seeded from the current lifecycle state so `resumed` is correct before the observer receives
    // its first event.
    var resumed by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var transferText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    suspend fun refresh() {
        if (screen == "devices") {
            // Cleared before the suspending refresh so the device list never shows entries left
            // over from an earlier load.
            devices = emptyList()
        }
        sharing.refresh()
        ui.state = sharing.state()
        // Sharing counts as enabled only when the refreshed state carries a team directory.
        ui.enabled = ui.state.directory != null
        if (screen == "newDevice") {
            ui.state.pairing?.request?.let { sharing.pairing(it.id) }
        }
        if (screen == "devices") {
            devices = sharing.devices(teamId)
            // Poll an outgoing pairing for this team while it is still open.
            ui.state.outgoingPairing?.takeIf {
                it.teamID == teamId && it.status in setOf("pending", "offered")
            }?.let { sharing.pairing(it.id) }
        }
        // State is read a second time so `ui.state` is taken after any pairing calls above, not
        // before them.
        ui.state = sharing.state()
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // Card strings, the saved card and any pending confirmation are dropped when the app
            // leaves the foreground, and the backup confirmation must be given again.
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                cardString = null
                savedCard = null
                confirmation = null
                cardBackupConfirmed = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Approving a device opened from the device list goes back to that list instead of leaving.
    val navigateBack = remember(startScreen, onBack) {
        {
            // The lambda reads `screen` when it runs, so with `startScreen` "devices" and `screen`
            // "approve" back returns to "devices"; from any other view it calls `onBack`.
            if (screen == "approve" && startScreen == "devices") {
                screen = "devices"
                invite = null
                passcode = ""
            } else {
                onBack()
            }
        }
    }
    BackHandler(onBack = navigateBack)
}

private class SharingUi {
    /**
     * Must be assigned, as `refresh` does, before it is read, or access throws.
     */
    lateinit var state: TeamDirectoryState
    var enabled: Boolean = false
}

private sealed interface SharingConfirmation
