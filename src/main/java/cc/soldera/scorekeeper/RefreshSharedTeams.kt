/*
 * Replaces the shared team list with the result of sharing.refresh(). On failure the old list is
 * kept and issue says local teams stay usable; sourceBusy is always cleared.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.RemoteTeam

import java.util.concurrent.CancellationException

internal suspend fun refreshSharedTeams(
    sharing: AndroidTeamSharing,
    sharedTeams: MutableState<List<RemoteTeam>>,
    issue: MutableState<String?>,
    sourceBusy: MutableState<Boolean>,
) {
    try { sharedTeams.value = sharing.refresh().teams }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { issue.value = "共享名单暂不可用，可继续使用本机球队。" }
    finally { sourceBusy.value = false }
}
