/*
 * Session reply decoded from JSON; construction rejects a malformed code, a negative revision, or
 * non-positive timestamps.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class LiveReply(val code: String, val revision: Long, val serverTime: Long, val lastSeen: Long, val expiresAt: Long) {
    init {
        require(Regex("[A-F0-9]{24}").matches(code) &&
            revision >= 0 && serverTime > 0 && lastSeen > 0 && expiresAt > 0)
    }
}
