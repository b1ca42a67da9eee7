/*
 * Validated watch link that appends its token to a document's watch URL only while that
 * restricted, undeleted document matches its game and access version.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class MatchWatchLink(
    val gameID: String,
    val operationID: String,
    val token: String,
    val expiresAt: Long,
    val accessVersion: Long,
    val memberTicket: Boolean,
) {
    init {
        appleUUID(gameID)
        appleUUID(operationID)
        TeamSecrets.validate(token)
        require(expiresAt > 0L && accessVersion > 0L)
    }

    /**
     * Null if any check fails; links without memberTicket also need canManageWatch, and expiresAt
     * equal to now already counts as expired.
     */
    fun url(document: SharedMatchDocument, now: Long = System.currentTimeMillis()): String? =
        if (document.id == gameID &&
            !document.deleted &&
            document.watchMode == HistoricalWatchMode.restricted &&
            document.accessVersion == accessVersion &&
            expiresAt > now &&
            (memberTicket || document.canManageWatch)
        ) "${document.watchURL}/$token" else null

    override fun toString(): String = "MatchWatchLink(gameID=$gameID, memberTicket=$memberTicket)"
}
