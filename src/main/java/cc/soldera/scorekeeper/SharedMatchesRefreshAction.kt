/*
 * Packages a refresh of the team's shared matches as a suspend call that the caller runs later,
 * handing all three state holders to refresh.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument

/**
 * Nothing runs when this is built; each call runs refresh again and writes into the same states.
 */
internal fun sharedMatchesRefreshAction(
    ui: SharingUi,
    api: AndroidTeamSharing,
    teamID: String,
    viewers: MutableState<MatchViewers>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String>,
): suspend () -> Unit = {
    refresh(
        ui = ui,
        api = api,
        teamID = teamID,
        viewers = viewers,
        rows = rows,
        selected = selected,
    )
}
