/*
 * Holds one directory request: its kind, a JSON body carrying an operationID, and optional team,
 * target and security fields. The constructor runs each ID through appleUUID. The path and method
 * getters derive the relative URL and the HTTP verb from the kind.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class PendingDirectoryRequest(
    val kind: DirectoryRequestKind,
    val body: JsonObject,
    val recoveryEpoch: String,
    val teamID: String? = null,
    val accessEpoch: Long? = null,
    val targetID: String? = null,
    val localTeamID: String? = null,
    val securityAction: TeamSecurityAction? = null,
) {
    init {
        // getValue and jsonPrimitive throw if body lacks a primitive operationID, so such a body
        // fails at construction.
        appleUUID(body.getValue("operationID").jsonPrimitive.content)
        appleUUID(recoveryEpoch)
        teamID?.let(::appleUUID)
        targetID?.let(::appleUUID)
        localTeamID?.let(::appleUUID)
    }

    val id: String get() = body.getValue("operationID").jsonPrimitive.content

    val path: String
        get() = when (kind) {
            DirectoryRequestKind.create -> "teams"
            DirectoryRequestKind.join -> "invitations/redeem"
            // Team-scoped kinds throw via requireNotNull when teamID is null; member with teamID T
            // and targetID U builds teams/{appleUUID(T)}/members/{appleUUID(U)}.
            DirectoryRequestKind.invite -> "teams/${appleUUID(requireNotNull(teamID))}/invitations"
            DirectoryRequestKind.fixedInvite -> "teams/${appleUUID(requireNotNull(teamID))}/team-invitation"
            DirectoryRequestKind.roster -> "teams/${appleUUID(requireNotNull(teamID))}/roster"
            DirectoryRequestKind.member -> "teams/${appleUUID(requireNotNull(teamID))}/members/${appleUUID(requireNotNull(targetID))}"
            DirectoryRequestKind.revoke -> "teams/${appleUUID(requireNotNull(teamID))}/invitations/${appleUUID(requireNotNull(targetID))}"
            DirectoryRequestKind.leave -> "teams/${appleUUID(requireNotNull(teamID))}/leave"
            DirectoryRequestKind.security -> securityPath()
        }

    val method: String
        get() = when (kind) {
            DirectoryRequestKind.roster, DirectoryRequestKind.member -> "PATCH"
            DirectoryRequestKind.revoke -> "DELETE"
            // Security requests use DELETE only for deviceRemove; other actions, or none, use
            // POST.
            DirectoryRequestKind.security -> if (securityAction == TeamSecurityAction.deviceRemove) "DELETE" else "POST"
            else -> "POST"
        }

    /**
     * Prints only kind and id, leaving body out.
     */
    override fun toString(): String = "PendingDirectoryRequest(kind=$kind, id=$id)"
}
