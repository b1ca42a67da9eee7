/*
 * Holds a serializable binding record for a game and rejects malformed field values at
 * construction, so copy() results obey the same rules.
 */
package cc.soldera.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LiveBinding(
    val gameID: String,
    val requestID: String = UUID.randomUUID().toString(),
    val createdAt: Long,
    val token: String,
    val code: String? = null,
    val ackRevision: Long? = null,
    val ackDigest: String? = null,
    val lastSync: Long? = null,
    val expiresAt: Long? = null,
    val closing: Boolean = false,
    val blocked: Boolean = false
) {
    init {
        gameID.appleUUID()
        requestID.appleUUID()
        require(createdAt > 0 && token.matches(Regex("[a-f0-9]{64}")))
        require(code == null || code.matches(Regex("[A-F0-9]{24}")))
        // Acknowledgement fields come as a pair: both null, or both set with a non-negative
        // revision and a code present; ackRevision=0 with a digest but no code fails.
        require((ackRevision == null) == (ackDigest == null) && (ackRevision == null || ackRevision >= 0 && code != null))
        require(ackDigest == null || ackDigest.matches(Regex("[a-f0-9]{64}")))
        require(lastSync == null || lastSync > 0)
        require(expiresAt == null || expiresAt > 0)
    }

    // Leaves out the token, code and other credential fields.
    override fun toString(): String = "LiveBinding(gameID=$gameID, closing=$closing, blocked=$blocked)"
}
