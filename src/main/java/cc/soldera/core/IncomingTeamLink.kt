/*
 * Turns a raw invitation or pairing URL into a serializable record with a fresh random id, the
 * link kind, an extracted token and a receive time. The constructor checks every field, so copy()
 * is checked too, and toString leaves the token out.
 */
package cc.soldera.core

import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class IncomingTeamLink(val id: String, val kind: IncomingTeamLinkKind, val token: String,
    val receivedAt: Long) {
    /**
     * Construction fails unless the id passes appleUUID, the token passes TeamSecrets.validate and
     * receivedAt is positive.
     */
    init {
        appleUUID(id)
        TeamSecrets.validate(token)
        require(receivedAt > 0L)
    }
    /**
     * Rebuilds a web link from the kind's name, with the token placed in the fragment.
     */
    val url: String get() = "https://teamlink.example/${kind.name}#$token"
    override fun toString(): String = "IncomingTeamLink(id=$id, kind=$kind)"
    companion object {
        @Throws(URISyntaxException::class)
        fun parse(value: String, at: Long = System.currentTimeMillis()): IncomingTeamLink {
            // Input over 2048 characters throws IllegalArgumentException before URI parsing, which
            // can itself throw URISyntaxException.
            require(value.length <= 2048); val uri = URI(value)
            val kind = when {
                uri.scheme == "https" && uri.host == "teamlink.example" && uri.rawPath in setOf("/join", "/join/") -> IncomingTeamLinkKind.join
                uri.scheme == "https" && uri.host == "teamlink.example" && uri.rawPath in setOf("/pair", "/pair/") -> IncomingTeamLinkKind.pair
                uri.scheme == "soldera" && uri.host == "join" -> IncomingTeamLinkKind.join
                uri.scheme == "soldera" && uri.host == "pair" -> IncomingTeamLinkKind.pair
                else -> error("请使用有效的球队邀请或配对链接")
            }
            // The token is taken from the whole original string, not the parsed URI.
            val token = if (kind == IncomingTeamLinkKind.join) TeamServiceLink.invitation(value) else TeamServiceLink.pairing(value)
            return IncomingTeamLink(UUID.randomUUID().toString(), kind, token, at)
        }
    }
}
