package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/** Draft of a game kept on this device as a serialized payload. */
@Serializable
data class DeviceDraft(
    val gameID: String,
    val payload: String,
    val updatedAt: Long,
)
