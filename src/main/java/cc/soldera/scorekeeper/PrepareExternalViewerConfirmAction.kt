package cc.soldera.scorekeeper

import cc.soldera.core.MatchViewer
import cc.soldera.core.SharedMatchDocument

/**
 * Allows only when status equals "pending" exactly; other values or casing revoke.
 */
internal fun prepareExternalViewerConfirmAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    viewer: MatchViewer,
): suspend () -> String = {
    api.watchExternal(
        expected = document,
        viewer = viewer,
        allow = viewer.status == "pending",
    )
}
