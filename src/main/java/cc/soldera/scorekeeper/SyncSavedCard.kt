/*
 * Requests recovery status for a saved card's team, reloads the shared UI state, then updates the
 * card state while the screen is in the foreground.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.SavedManagementCard

internal suspend fun syncSavedCard(
    api: AndroidTeamSharing,
    saved: SavedManagementCard,
    ui: SharingUi,
    foreground: MutableState<Boolean>,
    cardState: MutableState<SavedManagementCard?>,
) {
    api.recoveryStatus(saved.teamID)
    ui.state = api.state()
    if (foreground.value) {
        // Becomes null if no card or more than one card has the team id.
        cardState.value = ui.state.recoveryCards.singleOrNull { card ->
            card.teamID == saved.teamID
        }
    }
}
