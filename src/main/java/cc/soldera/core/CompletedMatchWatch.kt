/*
 * Serializable record pairing a pending watch request with the raw JSON object returned for it.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CompletedMatchWatch(
    val request: PendingMatchWatch,
    val response: JsonObject,
) {
    /**
     * Prints only the request id and action, leaving the response JSON out.
     */
    override fun toString(): String =
        "CompletedMatchWatch(id=${request.id}, action=${request.action})"
}
