package cc.soldera.scorekeeper

import cc.soldera.core.MatchViewer
import cc.soldera.core.SharedMatchDocument

/**
 * Strict only when status equals "pending" exactly; other values or casing go non-strict.
 */
internal fun watchExternalLookup(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    viewer: MatchViewer,
): suspend () -> String = {
    api.watchExternal(
        document = document,
        viewer = viewer,
        strict = viewer.status == "pending",
    )
}
