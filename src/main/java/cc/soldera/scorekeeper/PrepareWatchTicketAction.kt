/*
 * Defers the document's ticket request into a suspend call that returns its string result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SharedMatchDocument

internal fun prepareWatchTicketAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
): suspend () -> String = {
    api.watchTicket(document)
}
