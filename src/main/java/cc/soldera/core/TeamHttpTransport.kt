/*
 * Sends JSON requests to a team service with a bearer token and reports every failure as a
 * TeamServiceFault. The constructor checks the base URL once. Each request checks the method and
 * path against fixed patterns, validates the token, joins the path onto the base and reads at most
 * 18 MiB of response before parsing it. The client follows no redirects, keeps no cookies or
 * cache, and never retries.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URI
import java.util.concurrent.TimeUnit

class TeamHttpTransport(
    baseURL: String,
    private val credentials: TeamCredentialProvider,
    allowLoopbackHttp: Boolean = false,
) : TeamTransport {
    private val base = URI(baseURL)
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .cookieJar(CookieJar.NO_COOKIES).cache(null)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS).build()

    /**
     * The base must be absolute, with no user info, query or fragment, and a path of exactly
     * /api/v3 with an optional slash; plain http is accepted only for loopback hosts and only when
     * allowLoopbackHttp is set.
     */
    init {
        require(base.isAbsolute && base.host != null && base.rawUserInfo == null &&
            base.rawQuery == null && base.rawFragment == null &&
            base.rawPath in setOf("/api/v3", "/api/v3/") &&
            (
                base.scheme == "https" ||
                    (allowLoopbackHttp && base.scheme == "http" && base.host in setOf("127.0.0.1", "localhost", "[::1]"))
                )
        ) { "球队服务地址无效" }
    }

    override fun request(method: String, path: String, body: JsonObject?): JsonObject {
        // Apart from the two query-bearing GET forms, paths hold only lowercase letters, digits,
        // slashes and hyphens. Rejecting a leading slash and "//" keeps the path below the base.
        require(
            method in setOf("GET", "POST", "PUT", "PATCH", "DELETE") &&
                (
                    path.matches(Regex("[a-z0-9/-]+")) ||
                        (
                            method == "GET" && (
                                path.matches(Regex("teams/[a-f0-9-]{36}/games\\?cursor=[0-9]{1,10}")) ||
                                    path.matches(
                                        Regex(
                                            "teams/[a-f0-9-]{36}/audit\\?from=[0-9]{1,16}&action=(?:[A-Za-z]|%3A){0,60}(?:&before=[0-9]{1,16})?",
                                        ),
                                    )
                                )
                            )
                    ) &&
                !path.startsWith('/') && !path.contains("//")
        )
        // This runs before the try, so a token validation failure escapes as thrown rather than
        // becoming a 503 fault.
        val token = TeamSecrets.validate(credentials.token())
        try {
            val bytes = body?.toString()?.toByteArray()
            // A failed limit here is caught below and reported as 503, with nothing sent.
            require(bytes == null || bytes.size <= 18 * 1024 * 1024) { "请求过大，未发送" }
            // Trimming avoids a double slash, so "/api/v3/" plus "teams" gives ".../api/v3/teams".
            val request = Request.Builder()
                .url(base.toASCIIString().trimEnd('/') + "/" + path)
                .header("Authorization", "Bearer $token").header("X-BM-Protocol", "1")
                .header("Content-Type", "application/json").header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-store")
                .method(method, bytes?.toRequestBody("application/json".toMediaType()))
                .build()
            // Redirects are disabled in the client, so any 3xx reaches this point and is refused.
            http.newCall(request).execute().use { response ->
                if (response.code in 300..399) throw TeamServiceFault(response.code, "redirect_refused")
                // The body is read in chunks and rejected once the running total would pass 18
                // MiB. A missing body counts as empty.
                val data = response.body?.byteStream()?.use { stream ->
                    val out = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = stream.read(buffer); if (read < 0) break
                        if (out.size().toLong() + read > 18 * 1024 * 1024) require(false) { "Failed requirement." }; out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                } ?: ByteArray(0)
                // A body that is not JSON or not an object yields null instead of throwing.
                val json = runCatching { AppleWireJson.parse(data).jsonObject }.getOrNull()
                if (response.code !in 200..299) {
                    // The code is kept only if it is 1 to 64 lowercase letters or underscores;
                    // otherwise it becomes service_error.
                    val code = runCatching {
                        json?.get("error")?.jsonObject?.get("code")?.jsonPrimitive?.content
                    }.getOrNull()?.takeIf { it.matches(Regex("[a-z_]{1,64}")) } ?: "service_error"
                    throw TeamServiceFault(response.code, code)
                }
                return json ?: throw TeamServiceFault(502, "invalid_response")
            }
        } catch (error: TeamServiceFault) { throw error } catch (error: Exception) {
            // Timeouts, size limits and parse errors all end here, while TeamServiceFault passes
            // through unchanged.
            throw TeamServiceFault(503, "transport_or_data_error")
        }
    }
}
