/*
 * Calls sendWatching on the document's id, then runs refresh with the same UI, team ID and state
 * holders.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument

/**
 * Refresh starts only after sendWatching finishes, and an exception from sendWatching skips it.
 */
internal suspend fun sendWatchingAndRefresh(
    sharing: AndroidTeamSharing, document: SharedMatchDocument,
    ui: SharingUi, teamID: String,
    viewers: MutableState<MatchViewers>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String>
) { sharing.sendWatching(document.id); refresh(ui, sharing, teamID, viewers, rows, selected) }
