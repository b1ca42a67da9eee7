/*
 * Fetches launch-screen configuration JSON and background images over OkHttp, pinned to one
 * endpoint path and origin. The constructor validates the endpoint. Both public methods go through
 * read, which rejects non-200 responses, mismatched media types and bodies over a per-call byte
 * cap.
 */
package cc.soldera.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class LaunchScreenHttpTransport(
    endpoint: String = "https://app-host.example/api/v3/app/launch-screen",
    allowLoopbackHttp: Boolean = false,
) : LaunchScreenTransport {
    /**
     * Parsed once. toHttpUrl throws for a malformed string before the init checks run.
     */
    private val endpoint: HttpUrl = endpoint.toHttpUrl()
    /**
     * With redirects and retries off, each call hits exactly the validated URL. Loopback HTTP
     * skips any proxy.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .proxy(if (allowLoopbackHttp && this.endpoint.scheme == "http") Proxy.NO_PROXY else null)
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS).build()

    init {
        require(this.endpoint.encodedPath == "/api/v3/app/launch-screen" &&
            this.endpoint.query == null && this.endpoint.fragment == null &&
            this.endpoint.username.isEmpty() && this.endpoint.password.isEmpty())
        // Only the production HTTPS host, or plain HTTP on loopback when explicitly allowed.
        require(
            (this.endpoint.scheme == "https" && this.endpoint.host == "app-host.example") ||
                (allowLoopbackHttp && this.endpoint.scheme == "http" &&
                    this.endpoint.host in setOf("127.0.0.1", "localhost", "::1")),
        )
    }

    @Throws(IOException::class)
    override fun configuration(): ByteArray = read(
        endpoint,
        16384,
        "application/json",
    )

    @Throws(IOException::class)
    override fun image(descriptor: LaunchBackgroundImage): ByteArray {
        descriptor.validate()
        // Resolution accepts relative or absolute paths, so the origin check below is what rejects
        // other hosts.
        val url = requireNotNull(endpoint.resolve(descriptor.path))
        // Images must come from the same origin as the configuration endpoint.
        require(url.scheme == endpoint.scheme && url.host == endpoint.host &&
            url.port == endpoint.port)
        return read(url, 3145728, descriptor.mimeType)
    }

    private fun read(url: HttpUrl, limit: Int, mime: String) =
        client.newCall(Request.Builder().url(url).header("Accept", mime)
            .header("Cache-Control", "no-cache, no-store").build()).execute().use { response ->
            val body = requireNotNull(response.body)
            val type = body.contentType()
            // A redirect arrives here as a 3xx and fails the 200 check.
            require(response.code == 200 && response.request.url == url && type != null)
            require("${type.type}/${type.subtype}".lowercase(Locale.ROOT) == mime)
            // contentLength is -1 when unknown, so this passes and the copy loop enforces the cap
            // instead.
            require(body.contentLength() <= limit.toLong())
            val bytes = body.byteStream().use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) { val count = input.read(buffer); if (count < 0) break
                    // Checked before writing, so with limit 16384 a chunk that would take output
                    // past 16384 bytes fails and output never exceeds the limit.
                    require(output.size() + count <= limit); output.write(buffer, 0, count) }
                output.toByteArray()
            }
            bytes
        }
}
