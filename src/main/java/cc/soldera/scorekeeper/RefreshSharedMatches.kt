/*
 * Exposes refresh under another name with the same arguments, unchanged.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument

/**
 * The arguments come in the same order refresh takes them, so they are forwarded as they are.
 */
internal suspend fun refreshSharedMatches(
    ui: SharingUi, sharing: AndroidTeamSharing, teamID: String,
    viewers: MutableState<MatchViewers>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String>
) = refresh(ui, sharing, teamID, viewers, rows, selected)
