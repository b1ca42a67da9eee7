/*
 * Serializable team record whose constructor checks both ids with appleUUID and enforces value
 * rules.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTeam(
    val id: String,
    val name: String,
    val revision: Long,
    val role: TeamRole,
    val memberID: String,
    val accessEpoch: Long? = null,
    val recoveryVersion: Long? = null
) {
    init {
        appleUUID(id)
        appleUUID(memberID)
        // A null accessEpoch passes because the let yields null, which is not false; a set value
        // must exceed zero.
        require(name.isNotBlank() && revision > 0 && accessEpoch?.let { it > 0 } != false)
    }
}
