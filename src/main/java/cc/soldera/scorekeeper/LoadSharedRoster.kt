/*
 * Fetches a team's shared roster and writes it, plus a record of where it came from, as JSON into
 * Compose state holders. Unless the user has already picked a sharing choice explicitly, it also
 * sets a default choice based on the caller's role in that team. Any failure is recorded in
 * `issue`, and the busy flag is cleared however the call ends.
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
import kotlinx.serialization.encodeToString
import java.util.concurrent.CancellationException

/** Loads a shared roster and records where it came from. */
suspend fun loadSharedRoster(
    sharing: AndroidTeamSharing,
    membership: RemoteTeam,
    sharedJson: MutableState<String>,
    originJson: MutableState<String>,
    sharingChoiceExplicit: MutableState<Boolean>,
    sharingChoiceJson: MutableState<String>,
    issue: MutableState<String?>,
    sourceBusy: MutableState<Boolean>,
) {
    try {
        val profile = sharing.roster(membership.id, true)
        // A null directory or team list throws IllegalStateException. `single` throws if the id
        // matches no team or more than one.
        val refreshed =
            sharing.state().directory?.teams
                ?.single { it.id == membership.id }
                ?: throw IllegalStateException("当前无权读取该球队")
        sharedJson.value =
            gameJson.encodeToString<Team>(LocalMatchSource.sharedSnapshot(profile))
        originJson.value = gameJson.encodeToString(SharedRosterOrigin.from(profile, refreshed))
        if (!sharingChoiceExplicit.value) {
            // Members get an empty choice string. Every other role defaults to sharing with this
            // team.
            sharingChoiceJson.value =
                if (refreshed.role == TeamRole.member) {
                    ""
                } else {
                    gameJson.encodeToString(PostgameSharingChoice(refreshed.id, refreshed.name))
                }
        }
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an issue.
        throw cause
    } catch (cause: Exception) {
        // Only these exception types show their own message, which may be null. Any other
        // exception gets a fixed retry prompt.
        issue.value =
            if (cause is TeamServiceFault || cause is IllegalArgumentException || cause is IllegalStateException) {
                cause.message
            } else {
                "共享名单未读取，请重试。"
            }
    } finally {
        // Runs on success, on failure and on cancellation alike.
        sourceBusy.value = false
    }
}
