package cc.soldera.scorekeeper

import cc.soldera.core.HistoricalWatchMode
import cc.soldera.core.SharedMatchDocument

/**
 * Deferred lookup that always requests the mode with strict set to true.
 */
internal fun watchModeLookup(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    mode: HistoricalWatchMode,
): suspend () -> String = {
    api.watchMode(document = document, mode = mode, strict = true)
}
