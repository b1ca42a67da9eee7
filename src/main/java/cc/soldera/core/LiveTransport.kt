package cc.soldera.core

import kotlinx.serialization.json.JsonObject

interface LiveTransport {
    /**
     * A null code is accepted only for POST and DELETE; PUT requires a code.
     * Null is returned only for a successful delete.
     */
    fun send(method: String, code: String?, token: String, body: JsonObject?): LiveReply?
}
