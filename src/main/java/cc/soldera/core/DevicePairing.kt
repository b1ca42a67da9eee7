/*
 * Serializable record of one device pairing; every decoded or built instance must pass the init
 * checks.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class DevicePairing(
    val id: String,
    val status: String,
    val expiresAt: Long,
    val phrase: String,
    val targetLabel: String? = null,
    val teamID: String? = null,
    val teamName: String? = null,
    val memberID: String? = null,
    val nickname: String? = null,
    val role: TeamRole? = null,
    val memberRevision: Long? = null,
) {
    init {
        appleUUID(id)
        // A status outside these six strings, an expiresAt of zero or less, or a blank phrase
        // makes require throw IllegalArgumentException.
        require(status in setOf("pending", "offered", "accepted", "cancelled", "expired", "revoked") && expiresAt > 0L && phrase.isNotBlank())
        // Null IDs skip the appleUUID call.
        teamID?.let(::appleUUID)
        memberID?.let(::appleUUID)
    }
}
