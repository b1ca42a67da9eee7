/*
 * Immutable serializable record holding an action string with its IDs, baseRevision and createdAt.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

@Serializable
data class DeviceOperation(
    val id: String,
    val gameID: String,
    val action: String,
    val baseRevision: Long,
    val createdAt: Long,
)
