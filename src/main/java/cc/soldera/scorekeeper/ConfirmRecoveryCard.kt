/*
 * Marks the given version of a team's recovery card as saved, clears the shown card state, then
 * refreshes the sharing UI.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.SavedManagementCard

internal suspend fun confirmRecoveryCard(
    sharing: AndroidTeamSharing,
    card: SavedManagementCard,
    ui: SharingUi,
    shownCard: MutableState<SavedManagementCard?>,
) {
    sharing.confirmRecoveryCardSaved(card.teamID, card.version)
    shownCard.value = null
    ui.refresh()
}
