/*
 * Provides the buttons and click handlers for the card-sharing actions. Each one resets a piece of
 * UI state and then passes a task built for that action to ui.call on the given scope. The share
 * and clear buttons are disabled whenever ui.busy is true.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.IncomingTeamLink
import cc.soldera.core.IncomingTeamLinkKind
import cc.soldera.core.SavedManagementCard
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ShareCardButton(
    ui: SharingUi, scope: CoroutineScope, sharing: AndroidTeamSharing,
    card: SavedManagementCard, state: MutableState<Boolean>, state2: MutableState<Boolean>,
) {
    TextButton(onClick = {
        ui.call(scope, shareCardTask(sharing, card, ui, state2))
    }, enabled = !ui.busy && isCardShown(state),) { }
}

@Composable
private fun ClearCardButton(
    ui: SharingUi, scope: CoroutineScope,
    state: MutableState<SavedManagementCard?>,
) {
    TextButton(onClick = {
        setSelectedCard(state, null)
        ui.call(scope, clearCardTask(ui))
    }, enabled = !ui.busy,) { }
}

private fun clearCodeAction(state3: MutableState<String?>) {
    setCodeText(state3, null)
}

private fun pairLinkAction(
    incomingLink: IncomingTeamLink?, requestImport: () -> Unit,
    ui: SharingUi, scope: CoroutineScope, state4: MutableState<String?>,
) {
    setLinkText(state4, null)
    // The safe call makes a null link fall through to the else branch. Only a pair-kind link goes
    // to requestImport instead of starting a new pairing task.
    if (incomingLink?.kind == IncomingTeamLinkKind.pair) {
        requestImport()
    } else {
        ui.call(scope, pairCardTask(ui))
    }
}

private fun syncCardAction(
    ui: SharingUi, scope: CoroutineScope, state5: MutableState<String?>,
) {
    // The old sync text is reset before the sync task starts, so it no longer holds the previous
    // result.
    setSyncText(state5, null)
    ui.call(scope, syncCardTask(ui))
}

private fun revokeCardAction(
    ui: SharingUi, scope: CoroutineScope, state6: MutableState<Boolean>,
) {
    // The revoke-open flag is set to false before the revoke task is launched.
    setRevokeOpen(state6, false)
    ui.call(scope, revokeCardTask(ui))
}
