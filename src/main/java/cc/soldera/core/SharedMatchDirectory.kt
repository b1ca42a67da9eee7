/*
 * These extension functions on TeamDirectorySession read one team's shared match documents from
 * the remote service, merge them into locally stored state, and stage and send handoff control
 * operations for a match. Every function holds storage.monitor for its whole body and checks
 * access through member before using the network, either directly or through match. Data moves
 * through storage load, copy and save: matches caches documents, matchCursors keeps each team's
 * listing position, matchPending holds one staged control per game, and matchReceipts records
 * finished ones. prepareMatchControl must run before sendMatchControl, which reads the staged
 * entry by game ID and removes it only when the request succeeds.
 */
package cc.soldera.core

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

// Refreshes the directory and resolves the single team this device may access.
private fun TeamDirectorySession.member(teamID: String): Pair<TeamDirectory, RemoteTeam> {
    val directory = refresh()
    // The check runs after the refresh, so a stored review flag blocks every read and control here
    // until it is cleared, including the flag that sendMatchControl sets on some faults.
    check(!storage.load().requiresRecoveryReview) { "请先核对恢复后的共享资料" }
    // Team IDs are compared ignoring case, and zero matches or more than one match both raise the
    // error.
    val team = directory.teams.singleOrNull { it.id.equals(teamID, true) } ?: error("当前设备无权访问这支球队")
    return directory to team
}

fun TeamDirectorySession.match(teamID: String, gameID: String): SharedMatchDocument = synchronized(storage.monitor) {
    val (current, team) = member(teamID)
    val value = try {
        SharedMatchDocument(client.transport.request(
            "GET", "teams/${appleUUID(teamID)}/games/${appleUUID(gameID)}", null
        ))
    } catch (fault: TeamServiceFault) {
        // A 401, 403 or 404 drops every cached game for this team and its listing cursor before
        // rethrowing, so the next matches call lists again from zero.
        if (fault.status in setOf(401, 403, 404)) {
            val state = storage.load()
            storage.save(
                state.copy(
                    matches = state.matches.filterValues { !it.document.teamID.equals(teamID, true) },
                    matchCursors = state.matchCursors - appleUUID(teamID)
                )
            )
        }
        throw fault
    }
    // The response must describe exactly the requested game and team, compared in canonical
    // appleUUID form.
    require(value.id == appleUUID(gameID) && value.teamID == appleUUID(teamID))
    val (afterRequest, afterTeam) = member(teamID)
    // The directory is refreshed a second time so that nothing is cached if the recovery epoch or
    // this team's entry changed during the request.
    check(current.recoveryEpoch == afterRequest.recoveryEpoch && team == afterTeam) {
        "权限或球队资料正在变化，请重新读取"
    }
    val latestState = storage.load()
    val existing = latestState.matches[value.id]
    // Neither revision nor writerEpoch may go backwards. For example, a cached revision 5 with
    // writerEpoch 2 rejects an incoming revision 6 with writerEpoch 1.
    check(
        existing == null ||
            (value.revision >= existing.document.revision &&
                (value.writerEpoch >= existing.document.writerEpoch))
    ) { "比赛修订或记分代次倒退，请核对服务恢复状态" }
    // Watch links for this game survive only if they still produce a URL for the new document.
    // Links for other games are kept unchanged.
    val safeLinks = latestState.watchLinks.filter { (matchID, link) ->
        matchID != value.id || link.url(value) != null
    }
    // The entry stores the memberID, accessEpoch and recoveryEpoch taken from the first member
    // call, not from the second.
    storage.save(
        latestState.copy(
            matches = latestState.matches + (value.id to CachedSharedMatch(
                value,
                team.memberID,
                team.accessEpoch,
                current.recoveryEpoch
            )),
            watchLinks = safeLinks
        )
    )
    value
}

fun TeamDirectorySession.matches(teamID: String): List<SharedMatchDocument> = synchronized(storage.monitor) {
    val canonical = appleUUID(teamID)
    val (current, team) = member(canonical)
    val loaded = storage.load()
    // A missing cursor means 0, which lists every game for the team.
    var cursor = loaded.matchCursors[canonical] ?: 0L
    // The working map starts as the whole cache, covering all teams, so incoming revisions can be
    // compared with cached ones.
    var fetched = loaded.matches
    var restarted = false
    var refreshed = false
    // The listing is limited to 128 requests. Once refreshed is set, return@repeat makes each
    // remaining iteration a no-op, and a cursor restart also uses up one iteration.
    repeat(128) {
        if (refreshed) return@repeat
        val response = try {
            client.transport.request("GET", "teams/$canonical/games?cursor=$cursor", null)
        } catch (fault: TeamServiceFault) {
            // An expired cursor restarts the listing once from zero without this team's cached games.
            if (fault.status == 410 && fault.code == "cursor_expired" && !restarted) {
                fetched = fetched.filterValues { it.document.teamID != canonical }
                restarted = true
                cursor = 0L
                return@repeat
            }
            throw fault
        }
        check(response.getValue("recoveryEpoch").jsonPrimitive.content == current.recoveryEpoch) {
            "服务恢复代次正在变化，未应用这批比赛"
        }
        val next = response.getValue("cursor").jsonPrimitive.long
        val hasMore = response.getValue("hasMore").jsonPrimitive.boolean
        // The cursor must never decrease and must advance while more pages remain. From cursor 40,
        // a next value of 40 with hasMore true fails, but 40 with hasMore false passes.
        check(next >= cursor && (!hasMore || next > cursor)) { "比赛游标无效，原资料已保留" }
        response.getValue("games").jsonArray.forEach { element ->
            val incoming = SharedMatchDocument(element.jsonObject)
            require(incoming.teamID == canonical)
            val previous = fetched[incoming.id]?.document
            check(
                previous == null ||
                    (incoming.revision >= previous.revision &&
                        (incoming.writerEpoch >= previous.writerEpoch))
            ) { "共享比赛修订倒退，未应用列表" }
            // When the digest is unchanged and the game is not deleted, the cached and incoming
            // JSON objects are merged. Incoming keys win, and keys found only in the cached copy
            // are kept.
            val merged = if (
                previous != null &&
                previous.digest == incoming.digest &&
                !incoming.deleted
            ) {
                SharedMatchDocument(JsonObject(previous.raw + incoming.raw))
            } else {
                incoming
            }
            fetched = fetched + (incoming.id to CachedSharedMatch(
                merged, team.memberID, team.accessEpoch, current.recoveryEpoch
            ))
        }
        cursor = next
        refreshed = !hasMore
    }
    // If 128 requests did not reach the end, nothing is saved and the stored cursor stays where it
    // was.
    check(refreshed) { "比赛数量超过本次同步上限，游标未提前确认" }
    val (finalDirectory, finalCurrent) = member(canonical)
    check(
        current.recoveryEpoch == finalDirectory.recoveryEpoch &&
            team == finalCurrent
    ) { "权限或球队资料正在变化，未应用列表" }
    val state = storage.load()
    // State is reloaded, and this team's cached games are replaced by exactly the listed set.
    // Entries for other teams are taken from storage, not from the working map.
    val complete = fetched.filterValues { it.document.teamID == canonical }
    storage.save(
        state.copy(
            matches = state.matches.filterValues { it.document.teamID != canonical } + complete,
            matchCursors = state.matchCursors + (canonical to cursor)
        )
    )
    complete.values.map { it.document }
}

fun TeamDirectorySession.matchParticipants(
    teamID: String,
    gameID: String
): JsonArray = synchronized(storage.monitor) {
    // The result is discarded, because the call only checks access. The "devices" array is
    // returned as received.
    member(teamID)
    client.transport.request(
        "GET",
        "teams/${appleUUID(teamID)}/games/${appleUUID(gameID)}/participants",
        null
    ).getValue("devices").jsonArray
}

fun TeamDirectorySession.prepareMatchControl(
    expected: SharedMatchDocument,
    kind: MatchControl,
    targetDeviceID: String? = null,
    confirmRisk: Boolean = false
): String = synchronized(storage.monitor) {
    // Only one staged control may exist per game. A pending watch operation for the same game is
    // also refused below.
    check(storage.load().matchPending[expected.id] == null) {
        "这场比赛已有结果未明的操作，请先续取"
    }
    // match fetches and caches a fresh copy. The comparison that follows requires the caller's
    // expected copy to still be current in revision, writer epoch, digest and handoff.
    val document = match(expected.teamID, expected.id)
    val current = requireNotNull(storage.load().directory)
    val team = current.teams.single { it.id.equals(document.teamID, true) }
    check(
        !document.deleted &&
            document.revision == expected.revision &&
            document.writerEpoch == expected.writerEpoch &&
            document.digest == expected.digest &&
            document.handoff == expected.handoff
    ) { "比赛或交接已有变化，请重新核对" }
    val source = requireNotNull(storage.load().deviceID)
    // The random operationID goes into the body that sendMatchControl later posts, and it is also
    // returned to the caller.
    val operationID = UUID.randomUUID().toString()
    val body = buildJsonObject {
        put("operationID", operationID)
        put("baseRevision", document.revision)
        put("writerEpoch", document.writerEpoch)
        when (kind) {
            // Only the current writer with write permission may propose, and only to a different
            // device.
            MatchControl.propose -> {
                require(
                    document.canWrite && document.writerDeviceID.equals(source, true) &&
                        targetDeviceID != null && !targetDeviceID.equals(source, true)
                )
                put("targetDeviceID", appleUUID(targetDeviceID))
            }
            // Accepting requires this device to be the handoff target and a full payload to be
            // present, so a score summary alone is not enough.
            MatchControl.accept -> {
                val current = requireNotNull(document.handoff)
                require(current.getValue("targetDeviceID").jsonPrimitive.content.equals(source, true))
                check(document.payload != null) { "必须先保存完整比赛，不能只接收比分摘要" }
                put("handoffID", appleUUID(current.getValue("id").jsonPrimitive.content))
                put("digest", document.digest)
            }
            // Only the handoff's source device may cancel.
            MatchControl.cancel -> {
                val current = requireNotNull(document.handoff)
                require(current.getValue("sourceDeviceID").jsonPrimitive.content.equals(source, true))
                put("handoffID", appleUUID(current.getValue("id").jsonPrimitive.content))
            }
            // Forcing requires an admin role and confirmRisk set to true. The target is not
            // compared with this device.
            MatchControl.force -> {
                require(confirmRisk && team.role == TeamRole.admin && targetDeviceID != null) {
                    "接管需要管理员明确核对旧设备未同步风险"
                }
                put("targetDeviceID", appleUUID(targetDeviceID))
                put("confirmRisk", true)
            }
        }
    }
    val latest = storage.load()
    check(document.id !in latest.watchPending) { "本场观看操作结果待确认，请先续取" }
    // Only the staged operation is saved here, and no request is sent.
    storage.save(
        latest.copy(
            matchPending = latest.matchPending + (document.id to PendingMatchControl(
                id = operationID,
                teamID = document.teamID,
                gameID = document.id,
                kind = kind,
                body = body,
                memberID = team.memberID,
                accessEpoch = team.accessEpoch,
                recoveryEpoch = current.recoveryEpoch
            ))
        )
    )
    operationID
}

/**
 * sendMatchControl posts the staged control for a game and turns a successful response into a
 * stored receipt.
 */
fun TeamDirectorySession.sendMatchControl(gameID: String): CompletedMatchControl =
    synchronized(storage.monitor) {
        val canonical = appleUUID(gameID)
        val pending = requireNotNull(storage.load().matchPending[canonical])
        val (current, team) = member(pending.teamID)
        val state = storage.load()
        // If the epochs or member captured at staging no longer match, an error is thrown and the
        // pending entry is left in place for review.
        check(
            current.recoveryEpoch == pending.recoveryEpoch &&
                team.memberID.equals(pending.memberID, true) &&
                team.accessEpoch == pending.accessEpoch
        ) { "共享权限代次已变化，原操作保留待核对" }
        val response = try {
            client.transport.request(
                "POST",
                "teams/${appleUUID(pending.teamID)}/games/${appleUUID(canonical)}/handoff/${pending.kind.name}",
                pending.body
            )
        } catch (fault: TeamServiceFault) {
            // Whatever the fault, the pending entry stays. Some faults also set the review flag,
            // which then blocks member.
            if (fault.requiresRecoveryReview) {
                storage.save(state.copy(requiresRecoveryReview = true))
            }
            throw fault
        }
        val document = SharedMatchDocument(response)
        require(document.id == canonical && document.teamID == pending.teamID)
        val receipt = CompletedMatchControl(pending, document)
        // Only the existing cached copy changes, and only canWrite is set to false. The response
        // document itself is not cached here.
        val cached = state.matches[canonical]?.let {
            it.copy(
                document = SharedMatchDocument(
                    JsonObject(it.document.raw + ("canWrite" to JsonPrimitive(false)))
                )
            )
        }
        storage.save(
            state.copy(
                matches = cached?.let { state.matches + (canonical to it) } ?: state.matches,
                matchPending = state.matchPending - canonical,
                matchReceipts = state.matchReceipts + (canonical to receipt)
            )
        )
        // The game is re-read through match. Failures are ignored, so the receipt is still
        // returned after the state has been saved.
        runCatching { match(pending.teamID, canonical) }
        receipt
    }
