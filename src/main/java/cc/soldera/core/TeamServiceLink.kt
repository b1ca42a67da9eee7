/*
 * Extracts the authorization code from a team invitation or pairing link. It accepts a bare code,
 * an https link with a fixed host and path, or a soldera-scheme link whose host names the entry.
 * The code travels in the URI fragment and is passed to TeamSecrets.validate.
 */
package cc.soldera.core

import java.net.URI

object TeamServiceLink {
    fun invitation(input: String): String = token(input, "join")
    fun pairing(input: String): String = token(input, "pair")

    private fun token(input: String, entry: String): String {
        val raw = input.trim()
        require(raw.length <= 2048) { "链接过长" }
        // Input without a colon cannot be a URI, so it is validated directly as a bare code.
        if (!raw.contains(':')) return TeamSecrets.validate(raw)
        val uri = URI(raw)
        val https = uri.scheme == "https" &&
            uri.host == "teamlink.example" &&
            uri.rawPath in setOf("/$entry", "/$entry/")
        val native = uri.scheme == "soldera" &&
            uri.host == entry &&
            uri.rawPath.isNullOrEmpty()
        // A link with user info, an explicit port or a query is rejected, so only the fragment can
        // carry data.
        require((https || native) && uri.rawUserInfo == null && uri.port == -1 && uri.rawQuery == null) {
            "请使用有效的球队邀请或配对链接"
        }
        return TeamSecrets.validate(uri.rawFragment ?: throw IllegalArgumentException("链接缺少授权资料"))
    }
}
