/*
 * Same steps as refreshSharedTeams: refresh, keep the previous list and set the issue message on
 * failure, rethrow cancellation, and always clear sourceBusy.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.RemoteTeam

import java.util.concurrent.CancellationException

internal suspend fun reloadSharedTeams(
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
