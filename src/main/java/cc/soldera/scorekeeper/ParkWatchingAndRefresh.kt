/*
 * Calls parkWatching on the document's id with true, then runs refresh with the same UI, team ID
 * and three state holders.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument

/**
 * The calls run in order, so refresh starts only after parkWatching finishes, and an exception
 * from parkWatching skips refresh.
 */
internal suspend fun parkWatchingAndRefresh(
    sharing: AndroidTeamSharing, document: SharedMatchDocument,
    ui: SharingUi, teamID: String,
    viewers: MutableState<MatchViewers>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String>
) { sharing.parkWatching(document.id, true); refresh(ui, sharing, teamID, viewers, rows, selected) }
