/*
 * Loads the roster of one shared team and stores it as JSON strings in Compose state: the shared
 * snapshot, its origin built against the caller's directory entry, and a default post-game sharing
 * choice. Failures become issue text, and sourceBusy is cleared in every case.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.LocalMatchSource
import cc.soldera.core.PostgameSharingChoice
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedRosterOrigin
import cc.soldera.core.Team
import cc.soldera.core.TeamRole
import cc.soldera.core.TeamServiceFault
import cc.soldera.core.gameJson

import java.util.concurrent.CancellationException

internal suspend fun loadMembershipSharing(
    sharing: AndroidTeamSharing,
    membership: RemoteTeam,
    sharedJSON: MutableState<String>,
    originJSON: MutableState<String>,
    sharingChoiceExplicit: MutableState<Boolean>,
    sharingChoiceJSON: MutableState<String>,
    issue: MutableState<String?>,
    sourceBusy: MutableState<Boolean>,
) {
    try {
        val profile = sharing.roster(membership.id, true)
        // The error branch runs only when directory or teams is null; single itself throws when no
        // team, or more than one team, has this id.
        val current = sharing.state().directory?.teams?.single { it.id == membership.id }
            ?: error("当前无权读取该球队")
        val shared = LocalMatchSource.sharedSnapshot(profile)
        val origin = SharedRosterOrigin.from(profile, current)
        sharedJSON.value = gameJson.encodeToString(Team.serializer(), shared)
        originJSON.value = gameJson.encodeToString(SharedRosterOrigin.serializer(), origin)
        // Unless the user picked explicitly, pre-select sharing back to this team for non-member roles.
        if (!sharingChoiceExplicit.value) sharingChoiceJSON.value = if (current.role != TeamRole.member) {
            gameJson.encodeToString(PostgameSharingChoice.serializer(), PostgameSharingChoice(current.id, current.name))
        } else ""
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported to the user as a load failure.
        throw e
    } catch (e: Exception) {
        // Service faults and argument or state errors, including the one raised above, show their
        // own message; any other exception gets a generic retry text.
        issue.value = if (e is TeamServiceFault || e is IllegalArgumentException || e is IllegalStateException) e.message else "共享名单未读取，请重试。"
    } finally { sourceBusy.value = false }
}
