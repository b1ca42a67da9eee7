package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Pairs a request with its raw JSON reply so both serialize as one record.
 */
@Serializable
data class DirectoryCompletion(
    val request: PendingDirectoryRequest,
    val response: JsonObject,
) {
    // Leaves the response body out of the string form.
    override fun toString(): String {
        val kind = request.kind
        val id = request.id
        return "DirectoryCompletion(kind=$kind, id=$id)"
    }
}
