// Starts the three stand-ins (team service, live service, launch-screen service) on loopback, and
// holds what they share: the loopback HTTP server, JSON replies and error codes.
package cc.soldera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** A refusal the client reads: HTTP [status] and `{"error":{"code":code}}`. */
class Fail(val status: Int, val code: String) : Exception(code)

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json") {
    constructor(json: JsonObject) : this(200, json.toString().toByteArray())
}

/**
 * One stand-in on 127.0.0.1:[port] (0 takes a free port, read back from [port]); it answers from
 * construction until [stop]. [url] is the base address its client takes. Requests are served one
 * at a time, under this object's lock, which the in-process helpers of each stand-in take too.
 */
abstract class LoopbackStub(port: Int, path: String) : Closeable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url = "http://127.0.0.1:${server.address.port}$path"

    init {
        server.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { serve(exchange) }
            } catch (fail: Fail) {
                Reply(fail.status, buildJsonObject { put("error", buildJsonObject { put("code", fail.code) }) }.toString().toByteArray())
            } catch (error: Exception) {
                // Unreadable JSON, missing fields and failed checks of a request.
                Reply(400, """{"error":{"code":"invalid_request"}}""".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
    }

    /** Called by each subclass as the last step of its construction. */
    protected fun start() = server.start()

    protected abstract fun serve(exchange: HttpExchange): Reply

    fun stop() = server.stop(0)

    override fun close() = stop()
}

private val random = SecureRandom()

internal fun uuid(): String = UUID.randomUUID().toString()

/** A UUID string in the lowercase form the client compares with. */
internal fun uuid(value: String): String =
    UUID.fromString(value).toString().also { require(it.equals(value, true)) }

internal fun randomBytes(count: Int) = ByteArray(count).also(random::nextBytes)

/** URL-safe random text: 32 bytes give the 43-character tokens, 24 bytes the 32-character codes. */
internal fun randomCode(bytes: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(bytes))

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * `team=PORT live=PORT launch=PORT` (defaults 8091, 8092, 8093), optionally `message=TEXT` and
 * `image=FILE.png|jpg` for the launch screen. Runs until the process is stopped.
 */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val team = TeamServiceStub(options["team"]?.toInt() ?: 8091)
    val live = LiveServiceStub(options["live"]?.toInt() ?: 8092)
    val launch = LaunchScreenStub(options["launch"]?.toInt() ?: 8093)
    if (options["message"] != null || options["image"] != null) {
        launch.configure(message = options["message"] ?: launch.message, image = options["image"]?.let { File(it).readBytes() })
    }
    println("team service:  ${team.url}")
    println("live service:  ${live.url}")
    println("launch screen: ${launch.url}")
}
