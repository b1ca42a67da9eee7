/*
 * Kotlinx-serializable record carrying a game id, payload string, revision, updatedAt value and
 * payload version.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

@Serializable
data class DeviceGame(
    val id: String,
    val payload: String,
    val revision: Long,
    val updatedAt: Long,
    val payloadVersion: Int,
)
