package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class PendingMatchControl(
    val id: String,
    val teamID: String,
    val gameID: String,
    val kind: MatchControl,
    val body: JsonObject,
    val memberID: String,
    val accessEpoch: Long?,
    val recoveryEpoch: String
) {
    init {
        // Every identifier must parse as a UUID, and the body must carry this control's id as its operationID.
        listOf(id, teamID, gameID, memberID, recoveryEpoch).forEach(::appleUUID)
        // A missing operationID, a non-primitive value or a different id makes construction throw.
        require(body["operationID"]?.jsonPrimitive?.content == id)
    }

    /**
     * Only id and kind appear in the string form; body, team, game, member and epoch values are
     * left out.
     */
    override fun toString() = "PendingMatchControl(id=$id, kind=$kind)"
}
