/*
 * Packages the shared-matches refresh as a suspend call that hands its states to
 * sharedMatchesScreenRefresh when invoked.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.MatchViewers
import cc.soldera.core.SharedMatchDocument

/**
 * Unlike sharedMatchesRefreshAction, viewers and selected are nullable states here, so either may
 * hold null.
 */
internal fun sharedMatchesRefreshRetryAction(
    ui: SharingUi,
    api: AndroidTeamSharing,
    teamID: String,
    viewers: MutableState<MatchViewers?>,
    rows: MutableState<List<SharedMatchDocument>>,
    selected: MutableState<String?>,
): suspend () -> Unit = {
    sharedMatchesScreenRefresh(
        ui = ui,
        api = api,
        teamID = teamID,
        viewers = viewers,
        rows = rows,
        selected = selected,
    )
}
