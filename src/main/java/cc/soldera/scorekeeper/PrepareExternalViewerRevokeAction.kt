package cc.soldera.scorekeeper

import cc.soldera.core.MatchViewer
import cc.soldera.core.SharedMatchDocument

/**
 * Same external lookup, but allow is always false regardless of viewer status.
 */
internal fun prepareExternalViewerRevokeAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    viewer: MatchViewer,
): suspend () -> String = {
    api.watchExternal(
        expected = document,
        viewer = viewer,
        allow = false,
    )
}
