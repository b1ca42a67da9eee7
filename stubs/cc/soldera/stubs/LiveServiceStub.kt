// Stand-in for the live service that LiveHttpTransport calls: text-live sessions under
// /livestreaming/novideo/api/sessions, each holding the latest snapshot of one game in memory.
package cc.soldera.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

private const val HOUR = 3_600_000L

class LiveServiceStub(port: Int = 0, var clock: () -> Long = System::currentTimeMillis) : LoopbackStub(port, "/livestreaming/novideo") {
    private class Session(val code: String, val requestID: String, val token: String, val gameID: String, var snapshot: JsonObject) {
        var lastSeen = 0L
        var expiresAt = 0L
        val revision get() = snapshot.getValue("revision").jsonPrimitive.long
        val isFinal get() = snapshot["isFinal"]?.jsonPrimitive?.booleanOrNull == true
    }

    private val sessions = linkedMapOf<String, Session>()

    /** The snapshot stored under [code], as the public live page reads it; null once closed or expired. */
    fun snapshot(code: String): JsonObject? = synchronized(this) { sessions[code]?.takeIf { it.expiresAt > clock() }?.snapshot }

    override fun serve(exchange: HttpExchange): Reply {
        val base = "/livestreaming/novideo/api/sessions"
        val path = exchange.requestURI.rawPath
        val code = if (path == base) null else path.removePrefix("$base/").takeIf { it != path && it.matches(Regex("[A-F0-9]{24}")) }
            ?: throw Fail(404, "not_found")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: throw Fail(401, "unauthorized")
        val bytes = exchange.requestBody.readBytes()
        if (bytes.size > 2_097_152) throw Fail(413, "too_large")
        val json = exchange.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim() == "application/json"
        if (bytes.isNotEmpty() && !json) throw Fail(415, "unsupported_media_type")
        val body = if (bytes.isEmpty()) null else Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        val method = exchange.requestMethod
        if (code == null) {
            return when (method) {
                "POST" -> create(token, body ?: throw Fail(400, "invalid_request"))
                "DELETE" -> {
                    val requestID = body?.getValue("requestID")?.jsonPrimitive?.content
                    val session = sessions.values.firstOrNull { it.requestID == requestID } ?: throw Fail(404, "not_found")
                    if (session.token != token) throw Fail(403, "forbidden")
                    sessions.remove(session.code)
                    Reply(204)
                }
                else -> throw Fail(405, "method_not_allowed")
            }
        }
        val session = sessions[code] ?: throw Fail(404, "not_found")
        if (session.token != token) throw Fail(403, "forbidden")
        if (session.expiresAt <= clock()) {
            sessions.remove(code)
            throw Fail(410, "expired")
        }
        return when (method) {
            "PUT" -> {
                val snapshot = checked(body ?: throw Fail(400, "invalid_request"))
                if (snapshot.getValue("gameID").jsonPrimitive.content != session.gameID) throw Fail(409, "game_conflict")
                if (snapshot.getValue("revision").jsonPrimitive.long < session.revision) throw Fail(409, "revision_conflict")
                val wasFinal = session.isFinal
                session.snapshot = snapshot
                seen(session, wasFinal)
            }
            // Keep-alive: the stored snapshot stays; the reply reports its revision.
            "POST" -> seen(session, session.isFinal)
            "DELETE" -> {
                sessions.remove(code)
                Reply(204)
            }
            else -> throw Fail(405, "method_not_allowed")
        }
    }

    /** A second create with the same requestID (its first reply lost) answers with the same session. */
    private fun create(token: String, body: JsonObject): Reply {
        val requestID = uuid(body.getValue("requestID").jsonPrimitive.content)
        require(body.getValue("createdAt").jsonPrimitive.long > 0)
        sessions.values.firstOrNull { it.requestID == requestID }?.let {
            if (it.token != token) throw Fail(409, "request_conflict")
            return reply(it)
        }
        val snapshot = checked(body.getValue("snapshot").jsonObject)
        val code = randomBytes(12).joinToString("") { "%02X".format(it) }
        val session = Session(code, requestID, token, snapshot.getValue("gameID").jsonPrimitive.content, snapshot)
        sessions[code] = session
        return seen(session, false)
    }

    private fun checked(snapshot: JsonObject): JsonObject {
        require(snapshot.getValue("schema").jsonPrimitive.int == 1 && snapshot.getValue("revision").jsonPrimitive.long in 0..100_000)
        uuid(snapshot.getValue("gameID").jsonPrimitive.content)
        return snapshot
    }

    /** A game in progress stays up 12 hours past its last contact; a final one is removed an hour after it ended. */
    private fun seen(session: Session, wasFinal: Boolean): Reply {
        val now = clock()
        session.lastSeen = now
        session.expiresAt = if (!session.isFinal) now + 12 * HOUR else if (wasFinal) session.expiresAt else now + HOUR
        return reply(session)
    }

    private fun reply(session: Session) = Reply(buildJsonObject {
        put("code", session.code); put("revision", session.revision); put("serverTime", clock())
        put("lastSeen", session.lastSeen); put("expiresAt", session.expiresAt)
    })

    init {
        start()
    }
}
