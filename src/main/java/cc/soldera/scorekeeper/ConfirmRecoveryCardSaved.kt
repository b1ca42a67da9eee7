package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.SavedManagementCard

// Marks the recovery card as saved and dismisses it.
internal suspend fun confirmRecoveryCardSaved(api: AndroidTeamSharing, saved: SavedManagementCard, card: MutableState<SavedManagementCard?>) { api.confirmRecoveryCardSaved(saved.teamID, saved.version); card.value = null }
