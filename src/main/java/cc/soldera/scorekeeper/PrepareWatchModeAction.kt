package cc.soldera.scorekeeper

import cc.soldera.core.HistoricalWatchMode
import cc.soldera.core.SharedMatchDocument

/**
 * Deferred lookup that always requests the mode with confirmed set to true.
 */
internal fun prepareWatchModeAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    mode: HistoricalWatchMode,
): suspend () -> String = {
    api.watchMode(expected = document, mode = mode, confirmed = true)
}
