/*
 * Defers the document's invitation request into a suspend call that returns its string result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SharedMatchDocument

internal fun prepareWatchInvitationAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
): suspend () -> String = {
    api.watchInvitation(document)
}
