package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class PendingMatchWatch(
    val id: String,
    val teamID: String,
    val gameID: String,
    val action: MatchWatchAction,
    val body: JsonObject,
    val memberID: String,
    val accessEpoch: Long?,
    val recoveryEpoch: String,
    val writerEpoch: Long
) {
    init {
        listOf(id, teamID, gameID, memberID, recoveryEpoch).forEach { appleUUID(it) }
        // The body must carry an operationID equal to id; a missing or different value throws
        // IllegalArgumentException.
        require(body["operationID"]?.jsonPrimitive?.content == id)
        // Zero or negative writerEpoch is rejected.
        require(writerEpoch > 0)
    }

    // Only the id and action are printed; the body and other identifiers are left out.
    override fun toString(): String = "PendingMatchWatch(id=$id, action=$action)"
}
