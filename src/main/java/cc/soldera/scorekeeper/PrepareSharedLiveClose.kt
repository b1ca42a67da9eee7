/*
 * Returns the string from sharedLive for the document, passing false then true.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SharedMatchDocument

internal suspend fun prepareSharedLiveClose(sharing: AndroidTeamSharing, document: SharedMatchDocument): String =
    sharing.sharedLive(document, false, true)
