// Stand-in for the launch-screen service that LaunchScreenHttpTransport calls: the configuration at
// /api/v3/app/launch-screen and its background image at /api/v3/app/launch-assets/<sha256>.png|jpg.
package cc.soldera.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class LaunchScreenStub(port: Int = 0, var clock: () -> Long = System::currentTimeMillis) : LoopbackStub(port, "/api/v3/app/launch-screen") {
    var revision = 1L
        private set
    var message = "今日比赛 准时开球"
        private set
    private var displayDurationMs = 1200
    private var enabled = true
    private var startsAt: Long? = null
    private var endsAt: Long? = null
    private var updatedAt = clock()
    /** The background image, or null for none; its address is the sha256 of these bytes. */
    var image: ByteArray? = gradient()
        private set

    /** Replaces the configuration served, with a new revision; what is not given stays. */
    fun configure(
        message: String = this.message,
        displayDurationMs: Int = this.displayDurationMs,
        enabled: Boolean = this.enabled,
        startsAt: Long? = this.startsAt,
        endsAt: Long? = this.endsAt,
        image: ByteArray? = this.image,
    ) = synchronized(this) {
        image?.let(::describe)
        this.message = message; this.displayDurationMs = displayDurationMs; this.enabled = enabled
        this.startsAt = startsAt; this.endsAt = endsAt; this.image = image
        revision++
        updatedAt = clock()
    }

    private class Asset(val bytes: ByteArray, val path: String, val sha256: String, val mimeType: String, val width: Int, val height: Int)

    /** Type from the bytes' signature, size from decoding them. */
    private fun describe(bytes: ByteArray): Asset {
        val png = bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        require(png || jpeg) { "launch image must be PNG or JPEG" }
        val decoded = requireNotNull(ImageIO.read(ByteArrayInputStream(bytes))) { "launch image cannot be read" }
        val sha = sha256(bytes)
        val path = "/api/v3/app/launch-assets/$sha.${if (png) "png" else "jpg"}"
        return Asset(bytes, path, sha, if (png) "image/png" else "image/jpeg", decoded.width, decoded.height)
    }

    override fun serve(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "GET") throw Fail(405, "method_not_allowed")
        val asset = image?.let(::describe)
        return when (exchange.requestURI.rawPath) {
            "/api/v3/app/launch-screen" -> Reply(buildJsonObject {
                put("schemaVersion", 1); put("revision", revision); put("enabled", enabled); put("message", message)
                put("displayDurationMs", displayDurationMs); put("updatedAt", updatedAt)
                startsAt?.let { put("startsAt", it) }
                endsAt?.let { put("endsAt", it) }
                asset?.let {
                    put("backgroundImage", buildJsonObject {
                        put("path", it.path); put("sha256", it.sha256); put("mimeType", it.mimeType)
                        put("byteCount", it.bytes.size); put("width", it.width); put("height", it.height)
                    })
                }
            })
            asset?.path -> Reply(200, asset!!.bytes, asset.mimeType)
            else -> throw Fail(404, "not_found")
        }
    }

    /** The default background: a small portrait gradient, made here so no image file is needed. */
    private fun gradient(): ByteArray {
        val picture = BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 160) for (x in 0 until 90) picture.setRGB(x, y, (20 + y / 2 shl 16) or (60 + y / 3 shl 8) or 40)
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    init {
        start()
    }
}
