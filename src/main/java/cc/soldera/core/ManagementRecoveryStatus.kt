/*
 * Serializable recovery status whose init rejects a bad team ID or a negative version.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class ManagementRecoveryStatus(
    val teamID: String,
    val teamName: String,
    val version: Long,
    val hasCode: Boolean? = null
) {
    init {
        appleUUID(teamID)
        require(version >= 0)
    }
}
