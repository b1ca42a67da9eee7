/*
 * Sends JSON session requests through OkHttp to one fixed endpoint and turns successful replies
 * into LiveReply values. The constructor validates the base URI once and builds a locked-down
 * client. Each send then checks its arguments, builds a URL under /api/sessions, reads at most 3
 * MiB of the reply and decodes it. Non-2xx statuses surface as LiveFault carrying that status, and
 * other failures become LiveFault(503).
 */
package cc.soldera.core

import java.io.ByteArrayOutputStream
import java.net.Proxy
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Talks only to the no-video live endpoint; plain HTTP is allowed only for loopback when requested. */
class LiveHttpTransport(baseURL: String = "https://live.example/livestreaming/novideo", allowLoopbackHttp: Boolean = false) : LiveTransport {
    private val base = URI(baseURL)
    private val http: OkHttpClient
    init {
        val loopback = allowLoopbackHttp && base.scheme == "http" && base.host in setOf("127.0.0.1", "localhost", "[::1]")
        // The path may differ only by a trailing slash, and port -1 means no explicit port was
        // given.
        require(base.rawPath in setOf("/livestreaming/novideo", "/livestreaming/novideo/") &&
            base.rawQuery == null && base.rawFragment == null && base.rawUserInfo == null &&
            (loopback || (base.scheme == "https" && base.host == "live.example" && base.port == -1)))
        // Redirects, retries, cookies and caching are off, so each send is a single attempt
        // bounded by 30 seconds overall.
        val builder = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES).cache(null)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS)
        // Loopback requests bypass any configured proxy.
        if (loopback) builder.proxy(Proxy.NO_PROXY)
        http = builder.build()
    }
    override fun send(method: String, code: String?, token: String, body: JsonObject?): LiveReply? {
        // The token must be 64 lowercase hex characters and the code 24 uppercase hex characters.
        require(method in setOf("POST", "PUT", "DELETE") && token.matches(Regex("[a-f0-9]{64}")) &&
            (code == null || code.matches(Regex("[A-F0-9]{24}"))))
        require(code != null || method in setOf("POST", "DELETE"))
        val data = body?.toString()?.toByteArray()
        // This check runs before the try, so an oversized body escapes as IllegalArgumentException
        // rather than LiveFault.
        if (data != null && data.size > 2_097_152)
            throw IllegalArgumentException("本场直播资料过大，本机记录已保留")
        val suffix = code?.let { "/$it" }.orEmpty()
        // trimEnd prevents a double slash. A POST without a body sends an empty one.
        val request = Request.Builder().url("${base.toASCIIString().trimEnd('/')}/api/sessions$suffix")
            .header("Authorization", "Bearer $token").header("Cache-Control", "no-store")
            .header("Accept-Encoding", "identity")
            .method(method, when { data != null -> data.toRequestBody("application/json".toMediaType()); method == "POST" -> ByteArray(0).toRequestBody(); else -> null })
            .build()
        // LiveFault is rethrown first so its status is not replaced by 503 in the generic catch.
        return try {
            http.newCall(request).execute().use { response ->
                if (response.code !in 200..299) throw LiveFault(response.code)
                // A successful delete returns null without reading the body.
                if (method == "DELETE") return null
                // Read the reply body with a hard 3 MiB cap.
                val bytes = response.body?.byteStream()?.use { stream ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Exceeding 3,145,728 bytes makes check throw, which the outer catch
                        // reports as LiveFault(503).
                        check(out.size() + read <= 3_145_728)
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                } ?: throw LiveFault(502)
                TeamDirectoryJson.format.decodeFromJsonElement<LiveReply>(AppleWireJson.parse(bytes))
            }
        } catch (fault: LiveFault) { throw fault }
        catch (_: Exception) { throw LiveFault(503) }
    }
}
