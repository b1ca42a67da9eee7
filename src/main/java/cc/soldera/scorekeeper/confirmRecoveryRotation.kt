/*
 * Reads the team's recovery status, copies the sharing state into the UI, and, only while the
 * screen is resumed, sets a confirmation whose action rotates the recovery card.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import cc.soldera.core.RemoteTeam

import kotlinx.coroutines.CoroutineScope

internal suspend fun confirmRecoveryRotation(
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    ui: SharingUi,
    lifecycle: LifecycleOwner,
    scope: CoroutineScope,
    confirmation: MutableState<SharingConfirmation?>,
) {
    // The status is captured by the confirm lambda, so rotation uses this reading rather than one
    // taken when the user confirms.
    val status = sharing.recoveryStatus(team.id)
    ui.state = sharing.state()
    if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        confirmation.value =
            SharingConfirmation(
                "更换管理恢复卡",
                "更换后原恢复卡失效，请另存新卡；日常成员关系保持。",
            ) { ui.mutate(scope) { rotateRecoveryCard(sharing, status) } }
    }
}
