/*
 * Reloads the team's recovery status, copies the sharing state into the UI, and shows this team's
 * recovery card only if the screen is resumed.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import cc.soldera.core.RemoteTeam
import cc.soldera.core.SavedManagementCard

internal suspend fun refreshRecoveryCard(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    ui: SharingUi,
    lifecycle: LifecycleOwner,
    shownCard: MutableState<SavedManagementCard?>,
) {
    sharing.recoveryStatus(team.id)
    ui.state = sharing.state()
    // If there are zero cards or more than one for this team, it throws instead of picking one.
    val card = ui.state.recoveryCards.singleOrNull { it.teamID == team.id } ?: error("当前恢复卡不可用，请核对后更换")
    if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) shownCard.value = card
}
