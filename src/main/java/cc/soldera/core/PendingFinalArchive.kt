package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A staged final-archive upload; one per team and source game, under [key].
 */
@Serializable
data class PendingFinalArchive(
    val id: String,
    val teamID: String,
    val sourceID: String,
    val localRevision: Long,
    val sourceDigest: String,
    val memberID: String,
    val accessEpoch: Long?,
    val recoveryEpoch: String,
    val body: JsonObject,
    val previewReady: Boolean = false,
) {
    val key: String get() = "$teamID:$sourceID"
}
