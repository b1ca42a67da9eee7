/*
 * Serializable match viewer record whose init rejects any status besides pending, approved or
 * revoked, and checks ids and nickname on construction.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class MatchViewer(val id: String, val nickname: String, val status: String, val memberID: String? = null) {
    init {
        appleUUID(id)
        teamText(nickname, true)
        require(status in setOf("pending", "approved", "revoked"))
        memberID?.let { appleUUID(it) }
    }
}
