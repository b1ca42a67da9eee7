// Stand-in for the team service that TeamHttpTransport calls under /api/v3: devices, teams,
// rosters, members, invitations, pairings, recovery cards, dissolve/restore, audit, shared games,
// viewers, scoring handoff and history imports. All state is held in memory.
package cc.soldera.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.util.Base64

private const val DAY = 86_400_000L
private val ROLES = setOf("admin", "scorer", "member")

private fun obj(fill: JsonObjectBuilder.() -> Unit) = buildJsonObject(fill)
private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
private fun JsonObject.num(key: String) = getValue(key).jsonPrimitive.long
private fun JsonObject.flag(key: String) = getValue(key).jsonPrimitive.boolean
private fun JsonObject.objOrNull(key: String) = get(key)?.takeUnless { it is JsonNull }?.jsonObject

/** Names, nicknames and labels: at most 80 characters, no control characters. */
private fun text(value: String, nonempty: Boolean = true): String {
    if (value.length > 80 || value.any { it.code < 0x20 || it.code == 0x7f } || (nonempty && value.isBlank())) {
        throw Fail(400, "invalid_text")
    }
    return value
}

/** A 43-character base64url secret of 32 bytes, spelled the one canonical way. */
private fun secret(value: String): String {
    val bytes = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
    if (!value.matches(Regex("[A-Za-z0-9_-]{43}")) || bytes?.size != 32 ||
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != value) throw Fail(400, "invalid_token")
    return value
}

class TeamServiceStub(port: Int = 0, var clock: () -> Long = System::currentTimeMillis) : LoopbackStub(port, "/api/v3") {
    private class Device(val id: String, var token: String, val label: String, var reviewedEpoch: String, var usedAt: Long)

    private class Member(val id: String, var nickname: String, var role: String) {
        var revision = 1L
        var accessEpoch = 1L
        var active = true
        /** Device id to the revision of its link to this member. */
        val devices = linkedMapOf<String, Long>()
    }

    private class Invitation(val id: String, val token: String, val role: String, val expiresAt: Long, val fixed: Boolean) {
        var used = false
        var revoked = false
    }

    private class Pairing(val id: String, val token: String, val label: String, val creator: String, val phrase: String, val expiresAt: Long) {
        var status = "pending"
        var team: Team? = null
        var member: Member? = null
        var approver: String? = null
    }

    private class Viewer(val id: String, val nickname: String) {
        var status = "pending"
    }

    private class Game(
        val id: String, val team: Team, val sourceID: String, val payload: JsonObject, val projection: JsonObject,
        var writer: String, var responsible: String,
    ) {
        var revision = 1L
        var writerEpoch = 1L
        var seq = 0L
        var handoff: JsonObject? = null
        var mode = "restricted"
        var accessVersion = 1L
        val viewCode = randomCode(24)
        var liveCode: String? = null
        var liveExpiresAt = 0L
        val grants = mutableSetOf<String>()
        val viewers = linkedMapOf<String, Viewer>()
        val viewerInvitations = mutableMapOf<String, Long>()
        val tickets = mutableMapOf<String, Long>()
        val digest = sha256(payload.toString().toByteArray())
        val isFinal get() = payload["state"]?.jsonObject?.get("isFinal")?.jsonPrimitive?.booleanOrNull == true
    }

    private class Team(val id: String, var name: String, var shortName: String, var city: String, var recoveryToken: String?) {
        var revision = 1L
        var recoveryVersion = 1L
        /** Bumped on every game change; a game's seq is the value at its last change, the listing cursor. */
        var seq = 0L
        var dissolvedAt: Long? = null
        var dissolvedAdmins = setOf<String>()
        val players = mutableListOf<JsonObject>()
        val members = linkedMapOf<String, Member>()
        val invitations = linkedMapOf<String, Invitation>()
        val games = linkedMapOf<String, Game>()
        val audit = mutableListOf<JsonObject>()
        fun memberOf(device: String) = members.values.singleOrNull { it.active && device in it.devices }
        fun admins() = members.values.count { it.active && it.role == "admin" }
    }

    private class Rotation(val id: String, val device: String, val newToken: String)

    private class Preview(val team: String, val sourceID: String, val digest: String, val status: String, val expiresAt: Long)

    /** Service-wide recovery epoch; [beginRecoveryEpoch] moves it, as a restore of the service from backup does. */
    var recoveryEpoch: String = uuid()
        private set
    private val devices = linkedMapOf<String, Device>()
    private val byToken = mutableMapOf<String, Device>()
    private val rotations = mutableMapOf<String, Rotation>()
    private val teams = linkedMapOf<String, Team>()
    private val pairings = linkedMapOf<String, Pairing>()
    private val previews = mutableMapOf<String, Preview>()
    /** Replies of done operations by "METHOD path operationID", so a resent operation gets the same answer. */
    private val replies = mutableMapOf<String, Pair<String, JsonObject>>()
    private var auditID = 0L

    /** Starts a new recovery epoch: until a device confirms it (devices/recovery-review), its writes get 409 recovery_review. */
    fun beginRecoveryEpoch(): String = synchronized(this) { uuid().also { recoveryEpoch = it } }

    /**
     * What a scoring device's first upload of a game still in progress does (the app has no such call
     * yet): a game of [teamID] whose payload isn't final, written by [deviceID]. Returns its id.
     */
    fun startGame(teamID: String, deviceID: String): String = synchronized(this) {
        val team = teams.getValue(teamID)
        val id = uuid()
        val payload = obj { put("id", id); put("state", obj { put("isFinal", false) }) }
        Game(id, team, uuid(), payload, obj {}, deviceID, team.memberOf(deviceID)!!.id).also { team.games[id] = it; touch(it) }
        id
    }

    /**
     * What a watcher's browser does with a viewer invitation link: asks to watch, and waits for the
     * game's managers to allow it. Returns the new viewer's id.
     */
    fun requestViewer(gameID: String, token: String, nickname: String): String = synchronized(this) {
        val game = teams.values.firstNotNullOf { it.games[gameID] }
        check((game.viewerInvitations.remove(token) ?: 0L) > clock()) { "invitation expired" }
        Viewer(uuid(), text(nickname)).also { game.viewers[it.id] = it }.id
    }

    override fun serve(exchange: HttpExchange): Reply {
        val uri = exchange.requestURI
        val path = uri.rawPath.removePrefix("/api/v3/").takeIf { it != uri.rawPath } ?: throw Fail(404, "not_found")
        if (exchange.requestHeaders.getFirst("X-BM-Protocol") != "1") throw Fail(426, "upgrade_required")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { runCatching { secret(it) }.getOrNull() } ?: throw Fail(401, "unauthorized")
        val bytes = exchange.requestBody.readBytes()
        val body = if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        val query = uri.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }.orEmpty()
        return Reply(handle(exchange.requestMethod, path, query, token, body))
    }

    private fun handle(method: String, path: String, query: Map<String, String>, token: String, body: JsonObject): JsonObject {
        if (method == "POST" && path == "devices") return enroll(token, body)
        if (method == "POST" && path == "devices/credential-commit") return commitRotation(token, body)
        // A credential unused for 90 days on [clock] has lapsed.
        val device = byToken[token]?.takeIf { clock() - it.usedAt < 90 * DAY } ?: throw Fail(401, "unauthorized")
        device.usedAt = clock()
        if (method != "GET" && !path.startsWith("devices/") && device.reviewedEpoch != recoveryEpoch) {
            throw Fail(409, "recovery_review")
        }
        val key = body["operationID"]?.jsonPrimitive?.contentOrNull?.let { "$method $path $it" }
        key?.let { replies[it] }?.let { (owner, reply) ->
            if (owner == device.id) return reply else throw Fail(409, "identity_conflict")
        }
        return route(Request(method, path.split('/'), query, device, body)).also { reply -> key?.let { replies[it] = device.id to reply } }
    }

    private class Request(val method: String, val parts: List<String>, val query: Map<String, String>, val device: Device, val body: JsonObject) {
        /** The `*` parts of [pattern] when this request matches it, else null. */
        fun on(method: String, pattern: String): List<String>? {
            val expected = pattern.split('/')
            if (method != this.method || expected.size != parts.size) return null
            val values = mutableListOf<String>()
            for (i in expected.indices) when (expected[i]) { "*" -> values += parts[i]; parts[i] -> Unit; else -> return null }
            return values
        }
    }

    private fun route(request: Request): JsonObject {
        val device = request.device
        val body = request.body
        val query = request.query
        val on = request::on
        on("POST", "devices/credential-prepare")?.let { return prepareRotation(device, body) }
        on("POST", "devices/recovery-review")?.let {
            if (body.str("recoveryEpoch") != recoveryEpoch) throw Fail(409, "recovery_changed")
            device.reviewedEpoch = recoveryEpoch
            return obj { put("reviewed", true); put("recoveryEpoch", recoveryEpoch) }
        }
        on("GET", "teams")?.let { return listTeams(device) }
        on("POST", "teams")?.let { return createTeam(device, body) }
        on("GET", "teams/*")?.let { (t) -> val (team, member) = access(device, t); return detail(team, member) }
        on("GET", "teams/*/members")?.let { (t) -> return members(device, t) }
        on("PATCH", "teams/*/members/*")?.let { (t, m) -> return patchMember(device, t, m, body) }
        on("POST", "teams/*/leave")?.let { (t) -> return leave(device, t) }
        on("PATCH", "teams/*/roster")?.let { (t) -> return patchRoster(device, t, body) }
        on("GET", "teams/*/invitations")?.let { (t) -> return listInvitations(device, t) }
        on("POST", "teams/*/invitations")?.let { (t) -> return createInvitation(device, t, body) }
        on("DELETE", "teams/*/invitations/*")?.let { (t, i) -> return revokeInvitation(device, t, i) }
        on("POST", "teams/*/team-invitation")?.let { (t) -> return fixedInvitation(device, t, body) }
        on("POST", "invitations/preview")?.let {
            val (team, invitation) = invitation(body.str("token"))
            return obj { put("teamID", team.id); put("teamName", team.name); put("role", invitation.role); put("expiresAt", invitation.expiresAt) }
        }
        on("POST", "invitations/redeem")?.let { return redeem(device, body) }
        on("POST", "pairings")?.let { return createPairing(device, body) }
        on("GET", "pairings/*")?.let { (p) -> return pairingJson(pairing(device, p)) }
        on("POST", "teams/*/pairings/preview")?.let { (t) -> return previewPairing(device, t, body) }
        on("POST", "teams/*/pairings/*/approve")?.let { (t, p) -> return approvePairing(device, t, p, body) }
        on("POST", "pairings/*/accept")?.let { (p) -> return acceptPairing(device, p, body) }
        on("POST", "pairings/*/cancel")?.let { (p) -> return cancelPairing(device, p) }
        on("GET", "teams/*/devices")?.let { (t) -> return teamDevices(device, t) }
        on("DELETE", "teams/*/devices/*")?.let { (t, d) -> return removeDevice(device, t, d, body) }
        on("GET", "teams/*/recovery")?.let { (t) -> return recoveryStatus(access(device, t, "admin").first) }
        on("POST", "teams/*/recovery/rotate")?.let { (t) -> return rotateRecovery(device, t, body) }
        on("POST", "recovery/preview")?.let { return recoveryStatus(recoveryTeam(body)) }
        on("POST", "recovery/redeem")?.let { return redeemRecovery(device, body) }
        on("POST", "teams/*/dissolve")?.let { (t) -> return dissolve(device, t, body) }
        on("POST", "teams/*/restore")?.let { (t) -> return restore(device, t, body) }
        on("GET", "dissolved-teams")?.let { return dissolvedTeams(device) }
        on("GET", "teams/*/audit")?.let { (t) -> return audit(device, t, query) }
        on("GET", "teams/*/games")?.let { (t) -> return listGames(device, t, query) }
        on("GET", "teams/*/games/*")?.let { (t, g) -> val (_, member, game) = game(device, t, g); return doc(game, device, member, true) }
        on("GET", "teams/*/games/*/participants")?.let { (t, g) -> return participants(device, t, g) }
        on("POST", "teams/*/games/*/handoff/*")?.let { (t, g, kind) -> return handoff(device, t, g, kind, body) }
        on("GET", "teams/*/games/*/viewers")?.let { (t, g) -> return viewers(device, t, g) }
        on("POST", "teams/*/games/*/access")?.let { (t, g) -> return changeAccess(device, t, g, body) }
        on("POST", "teams/*/games/*/viewers")?.let { (t, g) -> return changeViewer(device, t, g, body) }
        on("POST", "teams/*/games/*/viewer-invitations")?.let { (t, g) -> return viewerInvitation(device, t, g, body) }
        on("POST", "teams/*/games/*/member-ticket")?.let { (t, g) -> return memberTicket(device, t, g, body) }
        on("POST", "teams/*/games/*/live")?.let { (t, g) -> return live(device, t, g, body) }
        on("POST", "teams/*/games/*/live-heartbeat")?.let { (t, g) -> return heartbeat(device, t, g) }
        on("POST", "teams/*/history-imports/preview")?.let { (t) -> return previewImport(device, t, body) }
        on("POST", "teams/*/history-imports/commit")?.let { (t) -> return commitImport(device, t, body) }
        throw Fail(404, "not_found")
    }

    // Devices and credentials

    private fun enroll(token: String, body: JsonObject): JsonObject {
        val label = text(body.str("label"))
        val device = byToken[token] ?: Device(uuid(), token, label, recoveryEpoch, clock()).also { devices[it.id] = it; byToken[token] = it }
        return obj { put("protocol", 1); put("deviceID", device.id) }
    }

    private fun prepareRotation(device: Device, body: JsonObject): JsonObject {
        val id = uuid(body.str("operationID"))
        val newToken = secret(body.str("newToken"))
        if (newToken in byToken || rotations[id]?.let { it.device != device.id || it.newToken != newToken } == true) {
            throw Fail(409, "identity_conflict")
        }
        rotations[id] = Rotation(id, device.id, newToken)
        return obj { put("rotationID", id) }
    }

    /** Authenticated with the new token: only a prepared rotation knows it. */
    private fun commitRotation(token: String, body: JsonObject): JsonObject {
        val rotation = rotations[body.str("rotationID").lowercase()]?.takeIf { it.newToken == token } ?: throw Fail(404, "rotation_missing")
        val device = devices.getValue(rotation.device)
        if (device.token != token) {
            byToken.remove(device.token)
            device.token = token
            byToken[token] = device
            teams.values.forEach { team -> team.memberOf(device.id)?.let { team.log("deviceCredentialRotated", device.id, it, device) } }
        }
        return obj { put("rotated", true); put("deviceID", device.id) }
    }

    // Teams, members and rosters

    private fun access(device: Device, teamID: String, vararg roles: String): Pair<Team, Member> {
        val team = teams[teamID]?.takeIf { it.dissolvedAt == null } ?: throw Fail(404, "team_not_found")
        val member = team.memberOf(device.id) ?: throw Fail(404, "team_not_found")
        if (roles.isNotEmpty() && member.role !in roles) throw Fail(403, "forbidden")
        return team to member
    }

    private fun Team.log(action: String, objectID: String, by: Member?, device: Device) {
        audit += obj {
            put("id", ++auditID); put("action", action); put("objectID", objectID); put("occurredAt", clock())
            put("nickname", by?.nickname.orEmpty()); put("deviceName", device.label)
        }
    }

    private fun listTeams(device: Device) = obj {
        put("teams", JsonArray(teams.values.filter { it.dissolvedAt == null }.mapNotNull { team ->
            team.memberOf(device.id)?.let { member ->
                obj {
                    put("id", team.id); put("name", team.name); put("revision", team.revision); put("role", member.role)
                    put("memberID", member.id); put("accessEpoch", member.accessEpoch)
                    if (member.role == "admin") put("recoveryVersion", team.recoveryVersion)
                }
            }
        }))
        put("recoveryEpoch", recoveryEpoch)
    }

    private fun detail(team: Team, member: Member) = obj {
        put("team", obj {
            put("id", team.id); put("name", team.name); put("revision", team.revision)
            put("shortName", team.shortName); put("city", team.city); put("players", JsonArray(team.players))
        })
        put("role", member.role); put("memberID", member.id)
    }

    private fun player(id: String, source: JsonObject, archived: Boolean): JsonObject {
        val numbers = source.getValue("numbers").jsonArray.map { it.jsonPrimitive.content }
        if (numbers.size > 10 || numbers.distinct().size != numbers.size || !numbers.all { it.matches(Regex("00|0|[1-9][0-9]?")) }) {
            throw Fail(400, "invalid_numbers")
        }
        return obj {
            put("id", id); put("sourceID", uuid(source.str("sourceID")))
            put("chineseName", text(source.str("chineseName"), false)); put("englishName", text(source.str("englishName"), false))
            put("numbers", JsonArray(numbers.map(::JsonPrimitive))); put("archived", archived)
        }
    }

    private fun createTeam(device: Device, body: JsonObject): JsonObject {
        val name = text(body.str("name"))
        val profile = body.objOrNull("profile")
        val shortName = text(profile?.str("shortName") ?: name)
        val team = Team(uuid(), name, shortName, text(profile?.str("city") ?: "", false), secret(body.str("recoveryToken")))
        profile?.getValue("players")?.jsonArray?.forEach { team.players += player(uuid(), it.jsonObject, false) }
        if (team.players.map { it.str("sourceID") }.distinct().size != team.players.size) throw Fail(400, "invalid_player")
        if (team.players.size > 200) throw Fail(409, "capacity")
        val member = Member(uuid(), text(body.str("nickname")), "admin").also { it.devices[device.id] = 1L }
        team.members[member.id] = member
        teams[team.id] = team
        team.log("teamCreated", team.id, member, device)
        return obj { put("teamID", team.id); put("memberID", member.id); put("role", "admin"); put("recoveryVersion", team.recoveryVersion) }
    }

    private fun members(device: Device, teamID: String): JsonObject {
        val (team, _) = access(device, teamID, "admin")
        return obj {
            put("members", JsonArray(team.members.values.filter { it.active }.map { member ->
                obj { put("id", member.id); put("nickname", member.nickname); put("role", member.role); put("revision", member.revision) }
            }))
        }
    }

    private fun patchMember(device: Device, teamID: String, memberID: String, body: JsonObject): JsonObject {
        val (team, by) = access(device, teamID, "admin")
        val target = team.members[memberID]?.takeIf { it.active } ?: throw Fail(404, "member_not_found")
        if (body.num("baseRevision") != target.revision) throw Fail(409, "revision_conflict")
        val role = body.str("role").takeIf { it in ROLES } ?: throw Fail(400, "invalid_role")
        val remove = body["active"]?.jsonPrimitive?.booleanOrNull == false
        val staysAdmin = !remove && role == "admin"
        if (target.role == "admin" && !staysAdmin && team.admins() == 1) throw Fail(409, "last_admin")
        if (target.role != "admin" && staysAdmin && team.admins() >= 3) throw Fail(409, "admin_limit")
        if (remove) {
            target.active = false
            target.devices.clear()
            team.log("memberRemoved", target.id, by, device)
        } else {
            target.role = role
            team.log("memberRoleChanged", target.id, by, device)
        }
        target.revision++
        target.accessEpoch++
        return obj { put("memberID", target.id) }
    }

    private fun leave(device: Device, teamID: String): JsonObject {
        val (team, member) = access(device, teamID)
        if (member.role == "admin" && team.admins() == 1) throw Fail(409, "last_admin")
        member.active = false
        member.devices.clear()
        team.log("memberLeft", member.id, member, device)
        return obj { put("left", true) }
    }

    private fun patchRoster(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID, "admin", "scorer")
        if (body.num("baseRevision") != team.revision) throw Fail(409, "revision_conflict")
        when (body.str("kind")) {
            "profile" -> {
                if (member.role != "admin") throw Fail(403, "forbidden")
                team.name = text(body.str("name")); team.shortName = text(body.str("shortName")); team.city = text(body.str("city"), false)
                team.log("teamProfileUpdated", team.id, member, device)
            }
            "player" -> {
                val sent = body.getValue("player").jsonObject
                val id = uuid(sent.str("id"))
                val archived = sent["archived"]?.jsonPrimitive?.booleanOrNull == true
                val updated = player(id, sent, archived)
                val index = team.players.indexOfFirst { it.str("id") == id }
                val existing = team.players.getOrNull(index)
                if (existing != null && existing.str("sourceID") != updated.str("sourceID")) throw Fail(409, "identity_conflict")
                if (team.players.any { it.str("id") != id && it.str("sourceID") == updated.str("sourceID") }) throw Fail(409, "roster_conflict")
                if (existing == null && archived) throw Fail(400, "invalid_player")
                val wasArchived = existing?.get("archived")?.jsonPrimitive?.booleanOrNull == true
                if (wasArchived != archived && member.role != "admin") throw Fail(403, "forbidden")
                if (existing == null) team.players += updated else team.players[index] = updated
                if (team.players.size > 2_000 || team.players.count { !it.flag("archived") } > 200) {
                    if (existing == null) team.players.removeAt(team.players.lastIndex) else team.players[index] = existing
                    throw Fail(409, "capacity")
                }
                team.log(if (archived && !wasArchived) "playerArchived" else "playerUpdated", id, member, device)
            }
            else -> throw Fail(400, "invalid_kind")
        }
        team.revision++
        return detail(team, member)
    }

    // Invitations

    private fun invitationJson(invitation: Invitation) = obj {
        put("invitationID", invitation.id); put("expiresAt", invitation.expiresAt); put("role", invitation.role)
    }

    /** A usable invitation by its token: personal ones redeem once, and every one expires. */
    private fun invitation(token: String): Pair<Team, Invitation> {
        val (team, invitation) = teams.values.firstNotNullOfOrNull { team ->
            team.invitations.values.firstOrNull { it.token == token }?.let { team to it }
        } ?: throw Fail(404, "invitation_not_found")
        if (team.dissolvedAt != null || invitation.revoked) throw Fail(404, "invitation_not_found")
        if (invitation.used || invitation.expiresAt <= clock()) throw Fail(410, "invitation_expired")
        return team to invitation
    }

    private fun redeem(device: Device, body: JsonObject): JsonObject {
        val (team, invitation) = invitation(secret(body.str("token")))
        val nickname = text(body.str("nickname"))
        if (team.memberOf(device.id) != null) throw Fail(409, "identity_conflict")
        if (team.members.values.count { it.active } >= 500) throw Fail(409, "capacity")
        val member = Member(uuid(), nickname, invitation.role).also { it.devices[device.id] = 1L }
        team.members[member.id] = member
        if (!invitation.fixed) invitation.used = true
        team.log("invitationRedeemed", invitation.id, member, device)
        return obj { put("teamID", team.id); put("memberID", member.id); put("role", member.role) }
    }

    private fun createInvitation(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID, "admin")
        val role = body.str("role").takeIf { it == "scorer" || it == "member" } ?: throw Fail(400, "invalid_role")
        val token = secret(body.str("token"))
        if (teams.values.any { t -> t.invitations.values.any { it.token == token } }) throw Fail(409, "identity_conflict")
        val invitation = Invitation(uuid(), token, role, clock() + 7 * DAY, false).also { team.invitations[it.id] = it }
        team.log("invitationCreated", invitation.id, member, device)
        return invitationJson(invitation)
    }

    /** The team's one reusable member invitation, made by the service; [rotate] replaces it. */
    private fun fixedInvitation(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID, "admin")
        val current = team.invitations.values.lastOrNull { it.fixed && !it.revoked && it.expiresAt > clock() }
        val invitation = if (current != null && !body.flag("rotate")) current else {
            current?.revoked = true
            Invitation(uuid(), randomCode(32), "member", clock() + 180 * DAY, true).also {
                team.invitations[it.id] = it
                team.log("invitationCreated", it.id, member, device)
            }
        }
        return obj { put("teamID", team.id); put("token", invitation.token); put("invitation", invitationJson(invitation)) }
    }

    private fun listInvitations(device: Device, teamID: String): JsonObject {
        val (team, _) = access(device, teamID, "admin")
        return obj {
            put("invitations", JsonArray(team.invitations.values.filter { !it.revoked && !it.used && it.expiresAt > clock() }.map(::invitationJson)))
        }
    }

    private fun revokeInvitation(device: Device, teamID: String, invitationID: String): JsonObject {
        val (team, member) = access(device, teamID, "admin")
        val invitation = team.invitations[invitationID] ?: throw Fail(404, "invitation_not_found")
        invitation.revoked = true
        team.log("invitationRevoked", invitation.id, member, device)
        return obj { put("revoked", true) }
    }

    // Device pairing: a new device asks, a device of the team approves for its member, the new device accepts.

    private fun pairingJson(pairing: Pairing, team: Team? = pairing.team, member: Member? = pairing.member) = obj {
        val expired = pairing.status in setOf("pending", "offered") && pairing.expiresAt <= clock()
        put("id", pairing.id); put("status", if (expired) "expired" else pairing.status)
        put("expiresAt", pairing.expiresAt); put("phrase", pairing.phrase); put("targetLabel", pairing.label)
        team?.let { put("teamID", it.id); put("teamName", it.name) }
        member?.let { put("memberID", it.id); put("nickname", it.nickname); put("role", it.role); put("memberRevision", it.revision) }
    }

    private fun createPairing(device: Device, body: JsonObject): JsonObject {
        val token = secret(body.str("token"))
        if (pairings.values.any { it.token == token }) throw Fail(409, "identity_conflict")
        val phrase = (1..6).joinToString("") { (randomBytes(1)[0].toInt() and 0xff).rem(10).toString() }
        val pairing = Pairing(uuid(), token, text(body.str("label")), device.id, phrase, clock() + 600_000L)
        pairings[pairing.id] = pairing
        return pairingJson(pairing)
    }

    private fun pairing(device: Device, pairingID: String): Pairing =
        pairings[pairingID]?.takeIf { device.id == it.creator || device.id == it.approver } ?: throw Fail(404, "pairing_not_found")

    /** A pending, unexpired pairing still open for approval. */
    private fun openPairing(pairing: Pairing?): Pairing {
        if (pairing == null) throw Fail(404, "pairing_not_found")
        if (pairing.status != "pending" || pairing.expiresAt <= clock()) throw Fail(410, "pairing_expired")
        return pairing
    }

    private fun previewPairing(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID)
        val token = secret(body.str("token"))
        val pairing = openPairing(pairings.values.firstOrNull { it.token == token })
        if (team.memberOf(pairing.creator) != null) throw Fail(409, "identity_conflict")
        return pairingJson(pairing, team, member)
    }

    private fun approvePairing(device: Device, teamID: String, pairingID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID)
        val pairing = openPairing(pairings[pairingID]?.takeIf { it.token == secret(body.str("token")) })
        if (body.str("phrase") != pairing.phrase || team.memberOf(pairing.creator) != null) throw Fail(409, "identity_conflict")
        if (body.num("memberRevision") != member.revision) throw Fail(409, "revision_conflict")
        pairing.status = "offered"; pairing.team = team; pairing.member = member; pairing.approver = device.id
        team.log("devicePairingApproved", pairing.id, member, device)
        return pairingJson(pairing)
    }

    private fun acceptPairing(device: Device, pairingID: String, body: JsonObject): JsonObject {
        val pairing = pairings[pairingID]?.takeIf { it.creator == device.id } ?: throw Fail(404, "pairing_not_found")
        if (pairing.status != "offered" || pairing.expiresAt <= clock()) throw Fail(410, "pairing_expired")
        val team = pairing.team!!
        val member = pairing.member!!
        if (team.dissolvedAt != null || !member.active) throw Fail(404, "team_not_found")
        if (body.str("phrase") != pairing.phrase || team.memberOf(device.id) != null) throw Fail(409, "identity_conflict")
        if (body.num("memberRevision") != member.revision) throw Fail(409, "revision_conflict")
        member.devices[device.id] = 1L
        pairing.status = "accepted"
        team.log("devicePaired", device.id, member, device)
        return pairingJson(pairing)
    }

    private fun cancelPairing(device: Device, pairingID: String): JsonObject {
        val pairing = pairing(device, pairingID)
        if (pairing.status == "accepted") throw Fail(409, "revision_conflict")
        if (pairing.status != "cancelled") {
            pairing.status = "cancelled"
            pairing.team?.let { team -> team.log("devicePairingCancelled", pairing.id, team.memberOf(device.id), device) }
        }
        return obj { put("cancelled", true) }
    }

    // Team devices

    private fun teamDevices(device: Device, teamID: String): JsonObject {
        val (team, _) = access(device, teamID)
        return obj {
            put("devices", JsonArray(team.members.values.filter { it.active }.flatMap { member ->
                member.devices.map { (id, revision) ->
                    obj {
                        put("id", id); put("label", devices.getValue(id).label); put("memberID", member.id)
                        put("nickname", member.nickname); put("role", member.role); put("revision", revision)
                        put("isCurrent", if (id == device.id) 1 else 0)
                    }
                }
            }))
        }
    }

    private fun removeDevice(device: Device, teamID: String, deviceID: String, body: JsonObject): JsonObject {
        val (team, by) = access(device, teamID)
        val owner = team.memberOf(deviceID) ?: throw Fail(404, "device_not_found")
        if (by.role != "admin" && owner != by) throw Fail(403, "forbidden")
        if (body.str("memberID") != owner.id) throw Fail(409, "identity_conflict")
        if (body.num("baseRevision") != owner.devices.getValue(deviceID)) throw Fail(409, "revision_conflict")
        if (owner.role == "admin" && owner.devices.size == 1 && team.admins() == 1) throw Fail(409, "last_admin_device")
        owner.devices.remove(deviceID)
        team.log("teamDeviceRemoved", deviceID, by, device)
        if (owner.role == "admin") {
            // A lost admin device may hold the recovery card, so the card stops working.
            team.recoveryToken = null
            team.recoveryVersion++
            team.log("recoveryCodeInvalidated", team.id, by, device)
        }
        return obj { put("removed", true); put("deviceID", deviceID); put("teamID", team.id) }
    }

    // Management recovery cards

    private fun recoveryStatus(team: Team, extra: JsonObjectBuilder.() -> Unit = {}) = obj {
        put("teamID", team.id); put("teamName", team.name); put("version", team.recoveryVersion)
        put("hasCode", team.recoveryToken != null); extra()
    }

    private fun rotateRecovery(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID, "admin")
        if (!body.flag("confirmReset")) throw Fail(400, "confirmation_required")
        if (body.num("baseVersion") != team.recoveryVersion) throw Fail(409, "revision_conflict")
        team.recoveryToken = secret(body.str("newToken"))
        team.recoveryVersion++
        team.log("recoveryCodeRotated", team.id, member, device)
        return recoveryStatus(team)
    }

    private fun recoveryTeam(body: JsonObject): Team {
        val team = teams[body.str("teamID").lowercase()]?.takeIf { it.dissolvedAt == null }
        return team?.takeIf { it.recoveryToken != null && it.recoveryToken == body.str("token") } ?: throw Fail(404, "recovery_not_found")
    }

    /** Withdraws every viewing right of a game: grants, viewers, invitations, tickets and live. */
    private fun resetAccess(game: Game) {
        game.grants.clear(); game.viewers.values.forEach { it.status = "revoked" }
        game.viewerInvitations.clear(); game.tickets.clear(); game.liveCode = null
        game.accessVersion++
        touch(game)
    }

    /** The card's holder becomes the only admin; every earlier device, invitation and viewing right stops. */
    private fun redeemRecovery(device: Device, body: JsonObject): JsonObject {
        val team = recoveryTeam(body)
        if (!body.flag("confirmReset")) throw Fail(400, "confirmation_required")
        if (body.num("baseVersion") != team.recoveryVersion) throw Fail(409, "revision_conflict")
        val newToken = secret(body.str("newToken"))
        val member = Member(uuid(), text(body.str("nickname")), "admin")
        team.members.values.forEach { it.active = false; it.devices.clear(); it.accessEpoch++ }
        member.devices[device.id] = 1L
        team.members[member.id] = member
        team.invitations.values.forEach { it.revoked = true }
        team.games.values.forEach(::resetAccess)
        team.recoveryToken = newToken
        team.recoveryVersion++
        team.log("managementRecovered", team.id, member, device)
        return recoveryStatus(team) { put("recovered", true); put("role", "admin"); put("memberID", member.id) }
    }

    // Dissolving and restoring

    private fun dissolve(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member) = access(device, teamID, "admin")
        if (!body.flag("confirm") || body.str("name") != team.name) throw Fail(400, "confirmation_required")
        if (body.num("baseRevision") != team.revision) throw Fail(409, "revision_conflict")
        team.dissolvedAt = clock()
        team.dissolvedAdmins = team.members.values.filter { it.active && it.role == "admin" }.flatMap { it.devices.keys }.toSet()
        team.log("teamDissolved", team.id, member, device)
        return obj { put("teamID", team.id); put("dissolved", true) }
    }

    /** Teams this device administered before they were dissolved, restorable for 30 days. */
    private fun dissolvedTeams(device: Device) = obj {
        put("teams", JsonArray(teams.values.filter { team ->
            team.dissolvedAt?.let { it + 30 * DAY > clock() } == true && device.id in team.dissolvedAdmins
        }.map { team ->
            obj { put("id", team.id); put("name", team.name); put("deletedAt", team.dissolvedAt!!); put("expiresAt", team.dissolvedAt!! + 30 * DAY) }
        }))
    }

    /** Only the restoring device keeps its admin member; members, invitations, viewing rights and the card stay gone. */
    private fun restore(device: Device, teamID: String, body: JsonObject): JsonObject {
        val team = teams[teamID]?.takeIf { it.dissolvedAt != null && device.id in it.dissolvedAdmins } ?: throw Fail(404, "team_not_found")
        if (team.dissolvedAt!! + 30 * DAY <= clock()) throw Fail(410, "restore_expired")
        if (!body.flag("confirm") || body.str("name") != team.name) throw Fail(400, "confirmation_required")
        val keeper = team.members.values.first { device.id in it.devices }
        team.members.values.filter { it != keeper }.forEach { it.active = false; it.devices.clear() }
        keeper.devices.keys.retainAll(setOf(device.id))
        keeper.role = "admin"; keeper.active = true; keeper.revision++; keeper.accessEpoch++
        team.invitations.values.forEach { it.revoked = true }
        team.games.values.forEach(::resetAccess)
        team.recoveryToken = null
        team.recoveryVersion++
        team.dissolvedAt = null
        team.dissolvedAdmins = emptySet()
        team.log("teamRestored", team.id, keeper, device)
        return obj { put("teamID", team.id); put("restored", true) }
    }

    // Audit

    /** Newest first, 50 a page; `before` is the last event's id when more pages follow. */
    private fun audit(device: Device, teamID: String, query: Map<String, String>): JsonObject {
        val (team, _) = access(device, teamID, "admin")
        val from = query["from"]?.toLong() ?: 0L
        val action = query["action"].orEmpty()
        val before = query["before"]?.toLong()
        val matching = team.audit.filter {
            it.num("occurredAt") >= from && (action.isEmpty() || it.str("action") == action) && (before == null || it.num("id") < before)
        }.sortedByDescending { it.num("id") }
        val page = matching.take(50)
        val more = matching.size > page.size
        return obj {
            put("events", JsonArray(page)); put("before", if (more) page.last().num("id") else 0L); put("hasMore", more)
            put("actions", JsonArray(team.audit.map { it.getValue("action") }.distinct().sortedBy { it.jsonPrimitive.content }))
        }
    }

    // Shared games

    private fun touch(game: Game) {
        game.team.seq++
        game.seq = game.team.seq
    }

    private fun game(device: Device, teamID: String, gameID: String): Triple<Team, Member, Game> {
        val (team, member) = access(device, teamID)
        return Triple(team, member, team.games[gameID] ?: throw Fail(404, "game_not_found"))
    }

    private fun canManage(game: Game, member: Member) = member.role == "admin" || member.id == game.responsible

    /** The game as [device] sees it; listings leave out the payload, which the digest stands for. */
    private fun doc(game: Game, device: Device, member: Member, full: Boolean) = obj {
        put("id", game.id); put("teamID", game.team.id); put("serverRevision", game.revision); put("writerEpoch", game.writerEpoch)
        put("writerDeviceID", game.writer); put("responsibleMemberID", game.responsible); put("digest", game.digest)
        put("deleted", false); put("canWrite", device.id == game.writer && member.role != "member")
        if (full) put("payload", game.payload)
        put("handoff", game.handoff ?: JsonNull)
        put("accessMode", game.mode); put("accessVersion", game.accessVersion); put("canManageAccess", canManage(game, member))
        put("viewCode", game.viewCode); put("liveCode", game.liveCode); put("liveEnabled", game.liveCode != null)
        put("liveExpiresAt", game.liveExpiresAt)
    }

    /** Games changed after `cursor`, oldest change first; the reply's cursor is the last one's change number. */
    private fun listGames(device: Device, teamID: String, query: Map<String, String>): JsonObject {
        val (team, member) = access(device, teamID)
        val cursor = query["cursor"]?.toLong() ?: 0L
        if (cursor > team.seq) throw Fail(410, "cursor_expired")
        val changed = team.games.values.filter { it.seq > cursor }.sortedBy { it.seq }
        val page = changed.take(20)
        return obj {
            put("recoveryEpoch", recoveryEpoch); put("cursor", page.lastOrNull()?.seq ?: cursor)
            put("hasMore", changed.size > page.size); put("games", JsonArray(page.map { doc(it, device, member, false) }))
        }
    }

    private fun scorer(team: Team, deviceID: String): Member =
        team.memberOf(deviceID)?.takeIf { it.role != "member" } ?: throw Fail(409, "identity_conflict")

    private fun participants(device: Device, teamID: String, gameID: String): JsonObject {
        val (team, _, game) = game(device, teamID, gameID)
        return obj {
            put("devices", JsonArray(team.members.values.filter { it.active && it.role != "member" }.flatMap { member ->
                member.devices.keys.map { id ->
                    obj {
                        put("id", id); put("label", devices.getValue(id).label); put("memberID", member.id)
                        put("nickname", member.nickname); put("role", member.role); put("isWriter", id == game.writer)
                    }
                }
            }))
        }
    }

    private fun handoff(device: Device, teamID: String, gameID: String, kind: String, body: JsonObject): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        if (body.num("baseRevision") != game.revision || body.num("writerEpoch") != game.writerEpoch) throw Fail(409, "revision_conflict")
        val current = game.handoff
        fun pendingHandoff(): JsonObject = current?.takeIf { it.str("id") == body.str("handoffID") } ?: throw Fail(409, "revision_conflict")
        fun takeOver(deviceID: String, by: Member) {
            game.writer = deviceID; game.responsible = by.id; game.writerEpoch++; game.handoff = null
        }
        val action = when (kind) {
            "propose" -> {
                if (device.id != game.writer || member.role == "member") throw Fail(403, "forbidden")
                if (current != null) throw Fail(409, "revision_conflict")
                val target = uuid(body.str("targetDeviceID"))
                if (target == device.id) throw Fail(409, "identity_conflict")
                scorer(team, target)
                game.handoff = obj { put("id", uuid()); put("sourceDeviceID", device.id); put("targetDeviceID", target) }
                "handoffProposed"
            }
            "accept" -> {
                val handoff = pendingHandoff()
                if (handoff.str("targetDeviceID") != device.id || member.role == "member") throw Fail(403, "forbidden")
                if (body.str("digest") != game.digest) throw Fail(409, "revision_conflict")
                takeOver(device.id, member)
                "handoffAccepted"
            }
            "cancel" -> {
                val handoff = pendingHandoff()
                if (device.id != handoff.str("sourceDeviceID") && device.id != handoff.str("targetDeviceID")) throw Fail(403, "forbidden")
                game.handoff = null
                "handoffCancelled"
            }
            "force" -> {
                if (member.role != "admin") throw Fail(403, "forbidden")
                if (!body.flag("confirmRisk")) throw Fail(400, "confirmation_required")
                val target = uuid(body.str("targetDeviceID"))
                takeOver(target, scorer(team, target))
                "handoffForced"
            }
            else -> throw Fail(404, "not_found")
        }
        game.revision++
        touch(game)
        team.log(action, game.id, member, device)
        return doc(game, device, member, true)
    }

    // Watching

    /** A finished game in restricted mode whose access [member] may manage (tickets: any member allowed to watch). */
    private fun restricted(game: Game, member: Member, ticket: Boolean = false) {
        if (!(canManage(game, member) || (ticket && member.id in game.grants))) throw Fail(403, "forbidden")
        if (!game.isFinal) throw Fail(409, "not_final")
        if (game.mode != "restricted") throw Fail(409, "access_conflict")
    }

    private fun viewers(device: Device, teamID: String, gameID: String): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        if (!canManage(game, member)) throw Fail(403, "forbidden")
        return obj {
            put("viewers", JsonArray(game.viewers.values.map { obj { put("id", it.id); put("nickname", it.nickname); put("status", it.status) } }))
            put("members", JsonArray(team.members.values.filter { it.active }.map {
                obj { put("id", it.id); put("nickname", it.nickname); put("granted", if (it.id in game.grants) 1 else 0) }
            }))
        }
    }

    /** Any other mode than restricted drops the named viewers and their links. */
    private fun changeAccess(device: Device, teamID: String, gameID: String, body: JsonObject): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        if (!canManage(game, member)) throw Fail(403, "forbidden")
        if (!game.isFinal) throw Fail(409, "not_final")
        if (body.num("baseAccessVersion") != game.accessVersion) throw Fail(409, "revision_conflict")
        val mode = body.str("mode").takeIf { it.matches(Regex("[A-Za-z]{1,40}")) } ?: throw Fail(400, "invalid_mode")
        val live = game.liveCode
        if (mode != "restricted") resetAccess(game) else { game.accessVersion++; touch(game) }
        game.liveCode = live
        game.mode = mode
        game.revision++
        team.log("historicalAccessChanged", game.id, member, device)
        return doc(game, device, member, true)
    }

    private fun changeViewer(device: Device, teamID: String, gameID: String, body: JsonObject): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        restricted(game, member)
        if (body.num("baseAccessVersion") != game.accessVersion) throw Fail(409, "revision_conflict")
        val allow = body.flag("allow")
        val memberID = body["memberID"]?.jsonPrimitive?.content
        if (memberID != null) {
            team.members[memberID]?.takeIf { it.active } ?: throw Fail(404, "member_not_found")
            if (allow) game.grants += memberID else game.grants -= memberID
        } else {
            val viewer = game.viewers[body.str("viewerID")] ?: throw Fail(404, "viewer_not_found")
            if (allow && viewer.status != "pending") throw Fail(409, "revision_conflict")
            viewer.status = if (allow) "approved" else "revoked"
        }
        team.log("viewerAuthorizationChanged", game.id, member, device)
        return obj { put("updated", true) }
    }

    private fun viewerInvitation(device: Device, teamID: String, gameID: String, body: JsonObject): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        restricted(game, member)
        val expiresAt = clock() + 7 * DAY
        game.viewerInvitations[secret(body.str("token"))] = expiresAt
        val id = uuid()
        team.log("viewerInvited", id, member, device)
        return obj { put("invitationID", id); put("expiresAt", expiresAt) }
    }

    private fun memberTicket(device: Device, teamID: String, gameID: String, body: JsonObject): JsonObject {
        val (_, member, game) = game(device, teamID, gameID)
        restricted(game, member, ticket = true)
        val expiresAt = clock() + DAY
        game.tickets[secret(body.str("token"))] = expiresAt
        return obj { put("expiresAt", expiresAt) }
    }

    private fun live(device: Device, teamID: String, gameID: String, body: JsonObject): JsonObject {
        val (team, member, game) = game(device, teamID, gameID)
        if (device.id != game.writer || member.role == "member") throw Fail(403, "forbidden")
        val enabled = body.flag("enabled")
        if (enabled && game.isFinal) throw Fail(409, "not_live")
        game.liveCode = if (enabled) game.liveCode ?: randomCode(24) else null
        game.liveExpiresAt = if (enabled) clock() + 600_000L else 0L
        game.revision++
        touch(game)
        team.log(if (enabled) "liveOpened" else "liveClosed", game.id, member, device)
        return doc(game, device, member, true)
    }

    private fun heartbeat(device: Device, teamID: String, gameID: String): JsonObject {
        val (_, member, game) = game(device, teamID, gameID)
        if (device.id != game.writer || member.role == "member") throw Fail(403, "forbidden")
        if (game.liveCode == null) throw Fail(409, "not_live")
        game.liveExpiresAt = clock() + 600_000L
        return doc(game, device, member, true)
    }

    // History imports: a preview says whether the source is new, then a commit with its token makes the game.

    private fun similar(a: JsonObject, b: JsonObject) = listOf("home", "away").all {
        a.objOrNull(it)?.get("name") == b.objOrNull(it)?.get("name")
    } && a["endedAt"]?.jsonPrimitive?.longOrNull?.div(DAY) == b["endedAt"]?.jsonPrimitive?.longOrNull?.div(DAY)

    private fun importStatus(team: Team, sourceID: String, projection: JsonObject) = when {
        team.games.values.any { it.sourceID == sourceID } -> "duplicate"
        team.games.values.any { similar(it.projection, projection) } -> "similar"
        else -> "new"
    }

    private fun checkedImport(device: Device, teamID: String, body: JsonObject): Triple<Team, Member, String> {
        val (team, member) = access(device, teamID, "admin", "scorer")
        if (body.num("formatVersion") != 2L) throw Fail(400, "invalid_format")
        val gameID = uuid(body.getValue("payload").jsonObject.str("id"))
        uuid(body.str("sourceTeamID"))
        body.getValue("projection").jsonObject
        val sources = team.players.map { it.str("sourceID") }.toSet()
        if (body.getValue("playerLinks").jsonArray.any { uuid(it.jsonObject.str("sourceID")); it.jsonObject.str("targetID") !in sources }) {
            throw Fail(409, "roster_conflict")
        }
        if (teams.values.any { gameID in it.games }) throw Fail(409, "identity_conflict")
        return Triple(team, member, uuid(body.str("sourceID")))
    }

    private fun previewImport(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, _, sourceID) = checkedImport(device, teamID, body)
        val projection = body.getValue("projection").jsonObject
        val status = importStatus(team, sourceID, projection)
        val token = randomCode(32)
        previews[token] = Preview(team.id, sourceID, sha256(body.getValue("payload").toString().toByteArray()), status, clock() + 1_800_000L)
        return obj {
            put("status", status); put("token", token)
            if (status == "similar") put("similarGameID", team.games.values.first { similar(it.projection, projection) }.id)
        }
    }

    private fun commitImport(device: Device, teamID: String, body: JsonObject): JsonObject {
        val (team, member, sourceID) = checkedImport(device, teamID, body)
        val payload = body.getValue("payload").jsonObject
        val projection = body.getValue("projection").jsonObject
        val token = body.str("previewToken")
        val preview = previews[token]?.takeIf { it.expiresAt > clock() } ?: throw Fail(410, "preview_expired")
        if (preview.team != team.id || preview.sourceID != sourceID || preview.digest != sha256(payload.toString().toByteArray())) {
            throw Fail(409, "revision_conflict")
        }
        when (importStatus(team, sourceID, projection)) {
            "new" -> Unit
            "similar" -> if (!body.flag("independent")) throw Fail(409, "identity_conflict")
            else -> throw Fail(409, "identity_conflict")
        }
        previews.remove(token)
        val game = Game(uuid(payload.str("id")), team, sourceID, payload, projection, device.id, member.id)
        team.games[game.id] = game
        touch(game)
        team.log("historyImported", game.id, member, device)
        return doc(game, device, member, true)
    }

    init {
        start()
    }
}
