/*
 * Connects user actions on the team-sharing screen to state and flows. Most selectors write a
 * fixed step, mode or action value, or a flag, into state the caller holds. Load, retry, recover
 * and remove run their work through ui.call on the given coroutine scope. ReviewCardContent shows
 * a pending request awaiting confirmation and offers a retry. For listed failure statuses it adds
 * a confirmed path that keeps the request for verification through verifyFlow. Recover and remove
 * pass their flows a callback that clears the action state.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.PendingDirectoryRequest
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.SharedTeamProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the team list through ui.call on the given scope.
 */
internal fun startSharingLoad(ui: SharingUi, scope: CoroutineScope): Unit {
    ui.call(scope) { ui.run { reloadTeams() } }
}

@Composable
internal fun ColumnScope.ReviewCardContent(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    request: PendingDirectoryRequest,
    state: MutableState<SharingConfirmation?>
): Unit {
    Text("有一笔操作结果待确认", fontWeight = FontWeight.Bold)
    Text("重试将续取同一请求。确认前不能另建或更改操作内容。")
    // remember is keyed only on ui and scope. Retry is disabled while busy or while recovery
    // review is required.
    TextButton(onClick = remember(ui, scope) { {
        ui.retry(scope)
    } }, enabled = !ui.busy && !ui.state.requiresRecoveryReview) { Text("重试") }
    // For these failure statuses the request can only be kept for review instead of retried
    if (ui.state.lastFailure?.status in setOf(400, 403, 404, 409, 410, 413, 426)) {
        // Only posts a confirmation; verifyFlow with this request starts after the user confirms.
        // Unlike retry, this button stays enabled when recovery review is required.
        TextButton(onClick = remember(ui, scope, sharing, request) { {
            showConfirmation(state, SharingConfirmation(
                "保留为待核对",
                "原操作可能已执行过，当前授权可能无法续取。保留原请求后请先核对最新资料；不会自动重做。"
            ) { ui.call(scope) { verifyFlow(sharing, request, ui) } })
        } }, enabled = !ui.busy) { Text("保留为待核对") }
    }
}

/**
 * create and join set step state, while most of the selectors below set mode or action state
 * instead.
 */
internal fun createSelected(state: MutableState<String?>): Unit {
    setStep(state, "create")
}

internal fun joinSelected(state: MutableState<String?>): Unit {
    setStep(state, "join")
}

internal fun newDeviceSelected(state: MutableState<String?>): Unit {
    setMode(state, "newDevice")
}

internal fun approveSelected(state: MutableState<String?>): Unit {
    setMode(state, "approve")
}

internal fun recoverSelected(state: MutableState<String?>): Unit {
    setMode(state, "recover")
}

internal fun restoreSelected(state: MutableState<String?>): Unit {
    setAction(state, "restore")
}

/**
 * Unlike devicesModeSelected, which writes the "devices" mode string, this only sets a boolean
 * flag to true.
 */
internal fun devicesSelected(state: MutableState<Boolean>): Unit {
    setFlag(state, true)
}

internal fun devicesModeSelected(state: MutableState<String?>): Unit {
    setMode(state, "devices")
}

internal fun profileSelected(state: MutableState<String?>): Unit {
    setStep(state, "profile")
}

internal fun playerSelected(state: MutableState<SharedRosterPlayer?>, stepState: MutableState<String?>): Unit {
    // Clears any selected player before entering the player step, unlike selectPlayer, which
    // stores one; both end in the same "player" step.
    setSelectedPlayer(state, null)
    setStep(stepState, "player")
}

internal fun selectPlayer(player: SharedRosterPlayer, state: MutableState<SharedRosterPlayer?>, stepState: MutableState<String?>): Unit {
    setSelectedPlayer(state, player)
    setStep(stepState, "player")
}

internal fun showMoreAction(state: MutableIntState): Unit {
    // Grows the visible count by 50 on each press, for example from 50 to 100; no upper bound is
    // applied here.
    setVisibleCount(state, visibleCount(state) + 50)
}

internal fun auditSelected(state: MutableState<String?>): Unit {
    setAction(state, "audit")
}

internal fun dissolveSelected(state: MutableState<String?>): Unit {
    setAction(state, "dissolve")
}

internal fun recoverAction(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    owner: LifecycleOwner,
    state: MutableState<String?>
): Unit {
    // recoverFlow receives a callback that resets the action to null; when that callback runs is
    // decided by recoverFlow.
    ui.call(scope) {
        ui.recoverFlow(sharing, team, owner) { setAction(state, null) }
    }
}

internal fun removeTeamAction(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    team: RemoteTeam,
    owner: LifecycleOwner,
    state: MutableState<String?>
): Unit {
    // Same shape as recoverAction, except removeFlow also receives scope.
    ui.call(scope) {
        ui.removeFlow(sharing, team, owner, scope) { setAction(state, null) }
    }
}
