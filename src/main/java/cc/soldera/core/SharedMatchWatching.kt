/*
 * Reads watch settings from a shared match's raw JSON and runs a two-step flow for changing who
 * may watch a match. A prepare step checks the match against the caller's snapshot and the role
 * and match-state rules, then stores one PendingMatchWatch per match under a fresh operation ID.
 * sendWatching later posts that stored body, checks the reply and moves the operation into
 * receipts and, for invitations and tickets, links. A definite rejection is recorded per match so
 * that parkWatching can drop the operation. Functions that touch storage or the server hold
 * synchronized(storage.monitor), so their load-modify-save steps never interleave.
 */
package cc.soldera.core

import java.util.UUID

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * valueOf throws if accessMode is not exactly an enum constant name, and getValue throws if the
 * key is missing.
 */
val SharedMatchDocument.watchMode: HistoricalWatchMode
    get() = HistoricalWatchMode.valueOf(raw.getValue("accessMode").jsonPrimitive.content)

/**
 * The require rejects zero or negative values, so a version read here is always positive before it
 * is compared as a concurrency token in matchViewers and prepareWatching.
 */
val SharedMatchDocument.accessVersion: Long
    get() = raw.getValue("accessVersion").jsonPrimitive.long.also { require(it > 0) }

val SharedMatchDocument.canManageWatch: Boolean
    get() = raw.getValue("canManageAccess").jsonPrimitive.boolean

/**
 * The view code passes through watchCode first, so a malformed code throws instead of producing a
 * URL.
 */
val SharedMatchDocument.watchURL: String
    get() = "https://matches.example/watch/#${watchCode(raw.getValue("viewCode").jsonPrimitive.content)}"

/**
 * A missing or JSON-null liveCode yields null; a present code must pass watchCode, and the checked
 * string is then placed in the URL.
 */
val SharedMatchDocument.sharedLiveURL: String?
    get() = raw["liveCode"]?.takeUnless { it == JsonNull }
        ?.jsonPrimitive?.content?.let { watchCode(it); "https://matches.example/watch/#live/$it" }

/**
 * A missing or non-numeric expiry counts as 0, so live is then never available; the comparison is
 * strict, so an expiry equal to the current millisecond already counts as expired.
 */
val SharedMatchDocument.liveAvailable: Boolean
    get() = raw["liveEnabled"]?.jsonPrimitive?.boolean == true &&
        (raw["liveExpiresAt"]?.jsonPrimitive?.longOrNull ?: 0L) > System.currentTimeMillis()

/**
 * A null payload, a missing state object or a missing isFinal all count as not final.
 */
val SharedMatchDocument.finalForWatching: Boolean
    get() = payload?.get("state")?.jsonObject?.get("isFinal")?.jsonPrimitive?.boolean == true

// Watch codes are exactly 32 URL-safe characters.
private fun watchCode(value: String): String {
    // matches needs the whole string to fit, so 31 characters, or 32 that include a '.', throw
    // IllegalArgumentException.
    require(Regex("[A-Za-z0-9_-]{32}").matches(value))
    return value
}

/**
 * Both IDs are normalized through appleUUID, and the action's resource picks the final path
 * segment.
 */
private fun watchPath(p: PendingMatchWatch): String {
    val team = appleUUID(p.teamID); val match = appleUUID(p.gameID)
    return "teams/$team/games/$match/${p.action.resource}"
}

/**
 * The match is read before and after the request; if management rights, deletion or accessVersion
 * changed in between, check throws so that a list taken while access was shifting is never
 * returned.
 */
fun TeamDirectorySession.matchViewers(teamID: String, gameID: String): MatchViewers = synchronized(storage.monitor) {
    val before = match(teamID, gameID)
    require(before.canManageWatch && !before.deleted)
    val result = TeamDirectoryJson.format.decodeFromJsonElement<MatchViewers>(client.transport.request(
        "GET", "teams/${before.teamID}/games/${before.id}/viewers", null))
    val after = match(teamID, gameID)
    check(after.canManageWatch && !after.deleted && before.accessVersion == after.accessVersion) {
        "观看授权仍在变化，请刷新核对"
    }
    result
}

private fun TeamDirectorySession.prepareWatching(
    expected: SharedMatchDocument,
    action: MatchWatchAction,
    fields: JsonObjectBuilder.() -> Unit,
): String = synchronized(storage.monitor) {
    val current = match(expected.teamID, expected.id)
    val state = storage.load()
    // At most one watch operation may be pending per match, and none while a general pending
    // operation or a match operation for this game waits.
    check(!state.credentialExpired && !state.requiresRecoveryReview && state.pending == null &&
        current.id !in state.watchPending && current.id !in state.matchPending) { "请先核对已有待处理操作" }
    // Any change in accessVersion, writerEpoch or digest since the caller's snapshot rejects the
    // request as stale.
    require(!current.deleted && current.accessVersion == expected.accessVersion &&
        current.writerEpoch == expected.writerEpoch && current.digest == expected.digest) {
        "比赛或观看设置已变化，请刷新后重试"
    }
    // Live needs write rights, ticket needs no management rights, and every other action needs
    // canManageWatch.
    if (action == MatchWatchAction.live) {
        require(current.canWrite) { "仅当前记分设备可开关实时直播" }
    } else {
        require(action == MatchWatchAction.ticket || current.canManageWatch) { "当前角色不能管理本场观看方式" }
    }
    // Historical actions wait for the final state; viewer, invitation and ticket also need
    // restricted mode.
    if (action in setOf(MatchWatchAction.access, MatchWatchAction.viewer, MatchWatchAction.invitation, MatchWatchAction.ticket)) {
        require(current.finalForWatching) { "终场后才能管理历史观看" }
    }
    if (action in setOf(MatchWatchAction.viewer, MatchWatchAction.invitation, MatchWatchAction.ticket)) {
        require(current.watchMode == HistoricalWatchMode.restricted) { "请先核对指定人员观看设置" }
    }
    // Throws if no directory is loaded; single also throws if the team appears zero or several
    // times.
    val directory = requireNotNull(state.directory)
    val team = directory.teams.single { it.id == current.teamID }
    val id = UUID.randomUUID().toString()
    val body = buildJsonObject { put("operationID", id); fields() }
    val watch = PendingMatchWatch(id, current.teamID, current.id, action, body, team.memberID,
        team.accessEpoch, directory.recoveryEpoch, current.writerEpoch)
    // Clearing the old failure ensures that parkWatching's failure check can only match a failure
    // of this new operation.
    storage.save(state.copy(
        watchPending = state.watchPending + (current.id to watch),
        watchFailures = state.watchFailures - current.id))
    id
}

fun TeamDirectorySession.prepareWatchMode(
    expected: SharedMatchDocument, mode: HistoricalWatchMode, confirmed: Boolean,
): String {
    require(confirmed) { "请先确认观看范围；关闭时会撤销指定人员及旧邀请" }
    return prepareWatching(expected, MatchWatchAction.access) {
        put("mode", mode.name); put("baseAccessVersion", expected.accessVersion)
    }
}

fun TeamDirectorySession.prepareViewerMember(
    expected: SharedMatchDocument, memberID: String, allow: Boolean,
): String = prepareWatching(expected, MatchWatchAction.viewer) {
    put("memberID", appleUUID(memberID)); put("allow", allow)
    put("baseAccessVersion", expected.accessVersion)
}

fun TeamDirectorySession.prepareExternalViewer(
    expected: SharedMatchDocument, viewer: MatchViewer, allow: Boolean,
): String {
    // Only non-member viewers qualify; granting needs status "pending", while revoking accepts any
    // status.
    require(viewer.memberID == null && (!allow || viewer.status == "pending")) { "已撤销的观看设备需重新申请" }
    return prepareWatching(expected, MatchWatchAction.viewer) {
        put("viewerID", appleUUID(viewer.id)); put("allow", allow)
        put("baseAccessVersion", expected.accessVersion)
    }
}

/**
 * The token is generated here, kept in the pending body and later copied into the stored link.
 */
fun TeamDirectorySession.prepareWatchInvitation(expected: SharedMatchDocument): String =
    prepareWatching(expected, MatchWatchAction.invitation) { put("token", TeamSecrets.random()) }

fun TeamDirectorySession.prepareWatchTicket(expected: SharedMatchDocument): String =
    prepareWatching(expected, MatchWatchAction.ticket) { put("token", TeamSecrets.random()) }

fun TeamDirectorySession.prepareSharedLive(
    expected: SharedMatchDocument, enabled: Boolean, confirmed: Boolean,
): String {
    // Turning live off on a final match is allowed, but turning it on there is not.
    require(confirmed && !(enabled && expected.finalForWatching)) { "请核对直播公开范围；终场不能重新开播" }
    return prepareWatching(expected, MatchWatchAction.live) { put("enabled", enabled) }
}

/**
 * Posts an empty body, checks that the reply names the same match and team, and then returns a
 * fresh match lookup rather than the reply.
 */
fun TeamDirectorySession.sharedLiveHeartbeat(teamID: String, gameID: String): SharedMatchDocument = synchronized(storage.monitor) {
    val current = match(teamID, gameID)
    require(current.canWrite && !current.finalForWatching && !current.deleted) { "仅当前记分设备可维持进行中的直播" }
    val document = SharedMatchDocument(client.transport.request(
        "POST", "teams/${current.teamID}/games/${current.id}/live-heartbeat", buildJsonObject {}))
    require(document.id == current.id && document.teamID == current.teamID)
    match(teamID, gameID)
}

fun TeamDirectorySession.sendWatching(gameID: String): CompletedMatchWatch = synchronized(storage.monitor) {
    val id = appleUUID(gameID)
    val watch = requireNotNull(storage.load().watchPending[id]) { "没有待确认的观看操作" }
    val current = match(watch.teamID, id)
    // State is loaded again after the match lookup, and this later copy is the one checked and
    // saved.
    val state = storage.load(); val team = state.directory?.teams?.singleOrNull { it.id == watch.teamID }
    // A pending operation is only replayed under the same recovery epoch, member and access epoch.
    check(!state.requiresRecoveryReview && !state.credentialExpired &&
        state.directory?.recoveryEpoch == watch.recoveryEpoch &&
        team?.memberID == watch.memberID && team.accessEpoch == watch.accessEpoch) {
        "球队授权已变化，旧观看操作已保留，不会自动重做"
    }
    // Live operations also need the writer epoch captured at prepare time.
    if (watch.action == MatchWatchAction.live) check(current.writerEpoch == watch.writerEpoch) {
        "记分设备已变化，旧直播操作已保留"
    }
    if (id in state.watchFailures) storage.save(state.copy(watchFailures = state.watchFailures - id))
    // On a TeamServiceFault the status and code are recorded under this operation ID, the
    // recovery-review flag is only ever raised, and the error is rethrown; the pending entry stays
    // so the same body and operationID can be sent again.
    val payload = try {
        client.transport.request("POST", watchPath(watch), watch.body)
    } catch (error: TeamServiceFault) {
        val failed = storage.load()
        storage.save(failed.copy(
            requiresRecoveryReview = failed.requiresRecoveryReview || error.requiresRecoveryReview,
            watchFailures = failed.watchFailures + (id to DirectoryFailure(watch.id, error.status, error.code)),
        ))
        throw error
    }
    // Each action checks that its reply has the shape it expects before anything is saved.
    when (watch.action) {
        MatchWatchAction.access, MatchWatchAction.live -> SharedMatchDocument(payload).also {
            require(it.id == id && it.teamID == watch.teamID)
        }
        MatchWatchAction.viewer -> require(payload["updated"]?.jsonPrimitive?.boolean == true)
        MatchWatchAction.invitation -> {
            appleUUID(payload.getValue("invitationID").jsonPrimitive.content)
            require(payload.getValue("expiresAt").jsonPrimitive.long > 0)
        }
        MatchWatchAction.ticket -> require(payload.getValue("expiresAt").jsonPrimitive.long > 0)
    }
    val completed = CompletedMatchWatch(watch, payload)
    // Invitations and tickets store a link with the local token, the server expiry, the
    // accessVersion read before sending and whether it is a ticket.
    val links = if (watch.action in setOf(MatchWatchAction.invitation, MatchWatchAction.ticket)) {
        state.watchLinks + (id to MatchWatchLink(id, watch.id, watch.body.getValue("token").jsonPrimitive.content,
            payload.getValue("expiresAt").jsonPrimitive.long, current.accessVersion,
            watch.action == MatchWatchAction.ticket))
    } else state.watchLinks
    // A successful access change removes this match's stored link.
    val pruned = if (watch.action == MatchWatchAction.access) links - id else links
    storage.save(state.copy(watchPending = state.watchPending - id,
        watchReceipts = state.watchReceipts + (id to completed), watchLinks = pruned,
        watchFailures = state.watchFailures - id))
    completed
}

fun TeamDirectorySession.parkWatching(gameID: String, confirmed: Boolean) = synchronized(storage.monitor) {
    val id = appleUUID(gameID); val state = storage.load()
    val watch = requireNotNull(state.watchPending[id])
    val failure = state.watchFailures[id]
    // Parking needs confirmation and a recorded failure for this exact operation with a status in
    // the set; for example 409 qualifies, while 503 or a failure with no record means the outcome
    // is unknown and the operation must be resent instead.
    require(confirmed && failure?.operationID == watch.id && failure.status in setOf(400, 401, 403, 404, 409, 410, 413, 426)) {
        "结果尚不确定，请先续取；不能换编号重试"
    }
    // Uses the directory's recovery epoch, falling back to the one stored with the pending
    // operation when no directory is loaded.
    val epoch = state.directory?.recoveryEpoch ?: watch.recoveryEpoch
    val withRecovery = state.preservingRecoveryWork(epoch)
    storage.save(withRecovery.copy(watchPending = withRecovery.watchPending - id,
        watchFailures = withRecovery.watchFailures - id))
    Unit
}
