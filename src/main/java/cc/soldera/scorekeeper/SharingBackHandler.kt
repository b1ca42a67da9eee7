/*
 * Reads and writes Compose state values through small accessors, clears shared sharing state when
 * the screen pauses or stops, and decides how a back press is handled. The lifecycle observer
 * nulls out the invitation, card and confirmation states passed in by the caller. handleBack works
 * on the SharingUi fields, using an empty selectedID as the "nothing selected" signal.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.FixedTeamInvitation
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.SharedRosterPlayer

private fun MutableState<String>.readText(): String = value

private fun MutableState<SharedRosterPlayer?>.readRosterPlayer(): SharedRosterPlayer? = value

private fun MutableState<String>.readCode(): String = value

private fun MutableState<String>.readLabel(): String = value

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.setFlag(enabled: Boolean) {
    value = enabled
}

private fun MutableState<SharingConfirmation?>.readConfirmation(): SharingConfirmation? = value

private fun MutableState<FixedTeamInvitation?>.readInvitation(): FixedTeamInvitation? = value

private fun MutableState<SavedManagementCard?>.readCard(): SavedManagementCard? = value

private fun MutableState<String>.readNote(): String = value

private fun MutableState<Boolean>.readToggle(): Boolean = value

private fun MutableState<Boolean>.setToggle(enabled: Boolean) {
    value = enabled
}

// Clears the shown invitation, card and confirmation once the screen is paused or stopped.
@Composable
private fun observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    currentInvitation: MutableState<FixedTeamInvitation?>,
    currentCard: MutableState<SavedManagementCard?>,
    currentConfirmation: MutableState<SharingConfirmation?>
) {
    // Keyed on Unit, so the observer is registered once when this enters composition, and
    // onDispose removes it so a disposed screen stops writing to these states.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_PAUSE && event != Lifecycle.Event.ON_STOP) {
                return@LifecycleEventObserver
            }
            currentInvitation.value = null
            currentCard.value = null
            currentConfirmation.value = null
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

internal fun handleBack(ui: SharingUi, onBack: () -> Unit) {
    // With selectedID "abc", the first press clears the selection, members and invitations without
    // calling onBack; the next press sees "" and calls onBack.
    if (ui.selectedID != "") {
        ui.selectedID = ""
        ui.members = emptyList()
        ui.invitations = emptyList()
    } else {
        onBack()
    }
}
