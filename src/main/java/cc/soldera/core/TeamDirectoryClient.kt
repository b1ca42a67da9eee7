/*
 * Reads and writes team directory data through a TeamTransport, decoding each reply with
 * TeamDirectoryJson.format into the matching serializable type. Every call goes through the
 * wrapping transport property, so a 401 fault from any request triggers authorizationExpired
 * before it is rethrown. Team and member identifiers pass through appleUUID before they are placed
 * in paths or compared. Write operations arrive at send as PendingDirectoryRequest values, and
 * each reply is checked against its request kind before the raw JSON is returned.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TeamDirectoryClient(transport: TeamTransport) {
    /**
     * Optional callback run on any 401 fault; left null, the fault is only rethrown.
     */
    internal var authorizationExpired: (() -> Unit)? = null

    // Reports an expired authorization before passing the fault on.
    internal val transport = TeamTransport { method, path, body ->
        try {
            transport.request(method, path, body)
        } catch (fault: TeamServiceFault) {
            if (fault.status == 401) authorizationExpired?.invoke()
            throw fault
        }
    }

    fun enroll(label: String): String {
        // The label must be non-blank, at most 80 characters, and free of C0 control characters
        // and DEL; "Phone\n" fails because '\n' is 0x0A.
        require(label.isNotBlank() && label.length <= 80 && label.none { it.code < 0x20 || it.code == 0x7F })
        val body = buildJsonObject { put("label", label) }
        val response = transport.request("POST", "devices", body)
        // Protocol version is required, never defaulted.
        val id = if (response["protocol"]?.jsonPrimitive?.int == 1) {
            response.getValue("deviceID").jsonPrimitive.content
        } else throw IllegalArgumentException("请更新 App 后重试")
        return appleUUID(id)
    }

    fun teams(): TeamDirectory = TeamDirectoryJson.format.decodeFromJsonElement(
        TeamDirectory.serializer(),
        transport.request("GET", "teams", null),
    )

    fun preview(token: String): TeamInvitationPreview = TeamDirectoryJson.format.decodeFromJsonElement(
        TeamInvitationPreview.serializer(),
        transport.request("POST", "invitations/preview", buildJsonObject { put("token", TeamSecrets.validate(token)) }),
    )

    fun detail(teamID: String): SharedTeamDetail = TeamDirectoryJson.format.decodeFromJsonElement(
        SharedTeamDetail.serializer(),
        transport.request("GET", "teams/${appleUUID(teamID)}", null),
    )

    fun members(teamID: String): List<SharedTeamMember> {
        val response = TeamDirectoryJson.format.decodeFromJsonElement(
            Members.serializer(),
            transport.request("GET", "teams/${appleUUID(teamID)}/members", null),
        )
        // Member ids are compared after appleUUID, so two entries whose ids map to the same value
        // fail with IllegalArgumentException.
        require(response.members.map { appleUUID(it.id) }.distinct().size == response.members.size)
        return response.members
    }

    fun invitations(teamID: String): List<TeamInvitation> = TeamDirectoryJson.format.decodeFromJsonElement(
        Invitations.serializer(),
        transport.request("GET", "teams/${appleUUID(teamID)}/invitations", null),
    ).invitations

    /**
     * The reply is decoded or field-checked only to validate it; the decoded value is discarded
     * and the raw JsonObject is returned, so a mismatch throws instead of returning partial data.
     */
    internal fun send(pending: PendingDirectoryRequest): JsonObject {
        val response = transport.request(pending.method, pending.path, pending.body)
        return when (pending.kind) {
            DirectoryRequestKind.create, DirectoryRequestKind.join -> TeamDirectoryJson.format.decodeFromJsonElement(
                TeamMembership.serializer(), response,
            ).let { response }
            DirectoryRequestKind.invite -> TeamDirectoryJson.format.decodeFromJsonElement(TeamInvitation.serializer(), response).let { response }
            DirectoryRequestKind.fixedInvite -> {
                val fixed = TeamDirectoryJson.format.decodeFromJsonElement(FixedTeamInvitation.serializer(), response)
                // Case-insensitive match, so a reply teamID in upper case still matches a
                // lower-case pending teamID.
                require(fixed.teamID.equals(pending.teamID, ignoreCase = true))
                response
            }
            // A missing or false "left" field fails the require.
            DirectoryRequestKind.leave -> response.also { require(it["left"]?.jsonPrimitive?.boolean == true) }
            DirectoryRequestKind.roster -> response.also {
                require(TeamDirectoryJson.format.decodeFromJsonElement(SharedTeamDetail.serializer(), it).team.id
                    .equals(pending.teamID, ignoreCase = true))
            }
            DirectoryRequestKind.member -> response.also {
                // getValue throws if "memberID" is absent; otherwise the id must equal targetID,
                // ignoring case.
                val id = appleUUID(it.getValue("memberID").jsonPrimitive.content)
                require(id.equals(pending.targetID, ignoreCase = true))
            }
            DirectoryRequestKind.revoke -> response.also { require(it["revoked"]?.jsonPrimitive?.boolean == true) }
            // Checking this reply is left to the pending request itself.
            DirectoryRequestKind.security -> response.also { pending.validateSecurityReply(it) }
        }
    }

    @Serializable private data class Members(val members: List<SharedTeamMember>)
    @Serializable private data class Invitations(val invitations: List<TeamInvitation>)
}
