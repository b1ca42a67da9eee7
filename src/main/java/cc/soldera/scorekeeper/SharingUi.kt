/*
 * Holds Compose-observable state for the team sharing screen and runs sharing operations through
 * AndroidTeamSharing. call launches one block at a time, guarded by busy, and turns failures into
 * the error text. In every outcome it reloads the stored state and clears the admin-only lists.
 * mutate runs an operation, then prepared, then sends the pending change and refreshes. retry only
 * resends and refreshes. refresh reloads the directory, then the roster, and loads members and
 * invitations only for an admin.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedTeamMember
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamDirectoryState
import cc.soldera.core.TeamInvitation
import cc.soldera.core.TeamRole
import cc.soldera.core.TeamServiceFault
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

internal class SharingUi(private val api: AndroidTeamSharing) {
    var state by mutableStateOf(TeamDirectoryState())
    var enabled by mutableStateOf(false)
    var fresh by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var selectedID by mutableStateOf("")
    var members by mutableStateOf<List<SharedTeamMember>>(emptyList())
    var invitations by mutableStateOf<List<TeamInvitation>>(emptyList())

    // Only an unambiguous match counts as the selected team.
    val team: RemoteTeam?
        get() = state.directory?.teams.orEmpty().singleOrNull { team -> team.id == selectedID }
    val roster: SharedTeamProfile?
        get() = state.profiles[selectedID]?.profile
    /**
     * This is false while a call runs, while a send is pending, while recovery review is required
     * or when the credential has expired.
     */
    val canPrepare: Boolean get() = enabled && !busy && state.pending == null &&
        !state.requiresRecoveryReview && !state.credentialExpired

    /**
     * A call made while busy is dropped. Cancellation is held until finally has run and is then
     * rethrown, so busy is still cleared. TeamServiceFault, IllegalArgumentException and
     * IllegalStateException show their own message, and other failures show a fixed one.
     */
    fun call(scope: CoroutineScope, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            var thrown: Throwable? = null
            try {
                block()
            } catch (exception: CancellationException) {
                thrown = exception
            } catch (exception: TeamServiceFault) {
                error = exception.message
            } catch (_: SerializationException) {
                error = "共享资料暂时无法读取，原资料已保留"
            } catch (exception: Exception) {
                error = when (exception) {
                    is IllegalArgumentException, is IllegalStateException -> exception.message
                    else -> "共享操作未确认，原资料已保留，请刷新或续取"
                }
            } finally {
                // Reload the stored state whatever the outcome; a failed reload keeps the old one.
                runCatching { api.state() }.onSuccess { stored ->
                    state = stored
                    // Sharing counts as enabled only when both a device ID and a directory are
                    // stored.
                    enabled = stored.deviceID != null && stored.directory != null
                }
                // This uses the reloaded state. With no matching team, team is null and its role
                // is not admin, so both lists are cleared.
                if (team?.role != TeamRole.admin) {
                    members = emptyList()
                    invitations = emptyList()
                }
                busy = false
            }
            if (thrown != null) throw thrown
        }
    }

    suspend fun refresh() {
        // If any fetch below throws, fresh stays false.
        fresh = false
        api.refresh()
        state = api.state()
        enabled = true
        fresh = true
        if (team == null) {
            members = emptyList()
            invitations = emptyList()
            return
        }
        // The roster is fetched for any member role, and the state is reloaded so that roster
        // reads it from profiles.
        api.roster(selectedID)
        state = api.state()
        if (team?.role != TeamRole.admin) return
        members = api.members(selectedID)
        invitations = api.invitations(selectedID)
    }

    /**
     * Once sendPending returns, completed runs and a failed refresh only sets error, so the send
     * is never reported as failed.
     */
    private suspend fun sendAndRefresh(completed: () -> Unit) {
        api.sendPending()
        completed()
        try {
            refresh()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            error = "操作回执已保存，暂未刷新，请点刷新核对"
        }
    }

    fun mutate(
        scope: CoroutineScope,
        prepared: () -> Unit = {},
        completed: () -> Unit = {},
        operation: suspend () -> String?,
    ) {
        call(scope) {
            // The String returned by the operation is ignored.
            operation()
            prepared()
            sendAndRefresh(completed)
        }
    }
    /**
     * This skips the operation and prepared and only sends what is already pending.
     */
    fun retry(scope: CoroutineScope, completed: () -> Unit = {}) { call(scope) { sendAndRefresh(completed) } }
}
