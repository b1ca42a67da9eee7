/*
 * Single-method hook that sends a method, path and optional JSON body and returns JSON.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonObject

fun interface TeamTransport {
    fun request(method: String, path: String, body: JsonObject?): JsonObject
}
