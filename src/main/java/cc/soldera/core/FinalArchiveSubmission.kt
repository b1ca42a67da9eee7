/*
 * Stages, previews and commits a finished local game as a shared team history import, keeping each
 * step in storage under a "team:source" key. stageFinalArchive checks the backup, the role and the
 * player mapping, then saves a pending request with fresh operation and game IDs.
 * previewFinalArchive must then accept it to set previewReady, and only after that can
 * sendFinalArchive commit it and move it into receipts. These three steps run under
 * storage.monitor and re-check the saved epochs through authorizeFinalArchive.
 * isolateFinalArchives moves entries for teams that are no longer accessible into preserved
 * recovery work.
 */
package cc.soldera.core

import java.security.MessageDigest
import java.util.UUID

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Lowercase hex SHA-256 of the whole archive, so bytes 0x0a, 0xff give "0aff"; it is compared when
 * the same game is staged again.
 */
private fun digestArchive(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun TeamDirectorySession.stageFinalArchive(
    bytes: ByteArray,
    gameID: String,
    teamID: String,
    confirmed: Boolean,
): PendingFinalArchive = synchronized(storage.monitor) {
    require(confirmed) { "请明确选择共享这份完整终场档案" }
    // single throws when the backup holds zero or several games with this ID, so an unknown gameID
    // fails before any state is touched.
    val game = AppleSourceBackup.prepare(bytes).games().single { it.id == appleUUID(gameID) }
    require(game.isFinal && !game.practice && game.endedAt != null) { "只能提交已经完整保存在本机的终场档案" }
    val team = appleUUID(teamID)
    val key = "$team:${game.id}"
    val digest = digestArchive(bytes)
    // Staging is idempotent: an existing pending entry is returned unchanged only if both digest
    // and local revision match, and any other version fails while leaving the original request in
    // place.
    storage.load().finalArchivePending[key]?.let {
        check(it.sourceDigest == digest && it.localRevision == game.revision) { "已有另一版本结果待确认，原请求保留" }
        return@synchronized it
    }
    // A committed receipt, or a request or receipt kept in recovery work, for the same key blocks
    // staging again, so no second shared copy is created.
    check(storage.load().finalArchiveReceipts[key] == null) { "该来源已提交；请核对已有关联，不能另建副本" }
    check(storage.load().recoveryWork.none { work ->
        work.finalRequests.any { request -> request.key == key } ||
            work.finalReceipts.any { receipt -> receipt.request.key == key }
    }) { "该来源有恢复前的提交记录，请先人工核对，不能重新建赛" }

    val profile = roster(team, force = true)
    // State is loaded only after roster returns, and this later snapshot is the one saved at the
    // end.
    val state = storage.load()
    val directory = requireNotNull(state.directory)
    val selected = directory.teams.single { it.id == team }
    require(selected.role != TeamRole.member) { "当前角色不能提交球队档案" }
    val ourTeam = listOf(game.home, game.away).single { it.id == game.ourTeamID }
    val profilePlayers = profile.players.map { appleUUID(it.sourceID) }.toSet()
    // Every player on our side must match a profile player by sourceID; the single lookup that
    // builds playerLinks depends on this.
    require(ourTeam.players.all { it.id in profilePlayers }) { "球员对应仍需核对，本轮只接受原身份一致的完整档案" }
    val sourcePayload = AppleBackupEnvelope.inspect(bytes).snapshot
        .getValue("games").jsonArray.map { it.jsonObject }
        .single { appleUUID(it.getValue("id").jsonPrimitive.content) == game.id }
    // Any of these fields present and not null means the game is already tied to shared data, so
    // it is rejected rather than uploaded again.
    require(listOf("sharedTeamID", "sharedGameID", "sharedPlayerLinks", "historySourceID").none {
        sourcePayload[it] != null && sourcePayload[it] !is JsonNull
    }) { "已关联旧共享比赛请先核对，不能自动补传或新建副本" }

    val operationID = UUID.randomUUID().toString()
    val gameID = UUID.randomUUID().toString()
    // In the map sum the later entries win, so the source payload keeps all its fields but gets
    // the new game ID and minimumWriterFormat 2.
    val body = JsonObject(sourcePayload + mapOf(
        "id" to JsonPrimitive(gameID),
        "minimumWriterFormat" to JsonPrimitive(2),
    )).let {
        buildJsonObject {
            put("operationID", operationID)
            put("formatVersion", 2)
            put("payload", it)
            // The projection is built from the game with the new ID so it agrees with the payload
            // id.
            put("projection", LiveProjection.create(game.copy(id = gameID)))
            put("sourceID", game.id.toString())
            put("sourceTeamID", ourTeam.id.toString())
            putJsonArray("playerLinks") {
                ourTeam.players.forEach { player ->
                    add(buildJsonObject {
                        put("sourceID", player.id.toString())
                        put("targetID", profile.players.single { appleUUID(it.sourceID) == player.id }.sourceID)
                    })
                }
            }
        }
    }
    // The member, access and recovery epochs captured here let later steps refuse to send if
    // access has changed since staging.
    return PendingFinalArchive(
        id = operationID,
        teamID = team,
        sourceID = game.id,
        localRevision = game.revision,
        sourceDigest = digest,
        memberID = selected.memberID,
        accessEpoch = selected.accessEpoch,
        recoveryEpoch = directory.recoveryEpoch,
        body = body,
    ).also { archive ->
        storage.save(state.copy(finalArchivePending = state.finalArchivePending + (key to archive)))
    }
}

private fun TeamDirectorySession.authorizeFinalArchive(expected: PendingFinalArchive): TeamDirectoryState {
    // refresh runs before load so the checks below see the refreshed state; the returned state is
    // what callers copy and save, so their writes build on the latest snapshot.
    val directory = refresh()
    val state = storage.load()
    check(!state.requiresRecoveryReview && !state.credentialExpired) {
        "请先核对恢复后的授权，原提交意图保留"
    }
    val selected = checkNotNull(directory.teams.singleOrNull { it.id == expected.teamID }) {
        "当前无权访问球队，原终场档案保留待核对"
    }
    check(directory.recoveryEpoch == expected.recoveryEpoch &&
        selected.memberID == expected.memberID &&
        selected.accessEpoch == expected.accessEpoch &&
        selected.role != TeamRole.member) {
        "共享权限代次已变化，原终场档案保留待核对"
    }
    // Data-class equality means any change to the stored request, such as previewReady, makes an
    // older copy fail here.
    check(state.finalArchivePending[expected.key] == expected) { "终场提交请求已变化，请重新读取" }
    return state
}

fun TeamDirectorySession.previewFinalArchive(key: String, independent: Boolean = false): JsonObject =
    synchronized(storage.monitor) {
        val current = requireNotNull(storage.load().finalArchivePending[key])
        authorizeFinalArchive(current)
        // Once previewReady is set the body already carries a preview token and is treated as
        // fixed.
        check(!current.previewReady) { "提交快照已固定，请先续取原结果" }
        val preview = finalArchiveRequest(current, "preview")
        // Only "new", or "similar" with independent set, fixes the snapshot; any other status
        // returns the preview unsaved so the caller can decide.
        if (preview.getValue("status").jsonPrimitive.content == "new" ||
            (preview.getValue("status").jsonPrimitive.content == "similar" && independent)
        ) {
            // Authorization runs again after the network call because state may have changed while
            // the request was in flight.
            val latest = authorizeFinalArchive(current)
            val ready = JsonObject(current.body + mapOf(
                "previewToken" to preview.getValue("token"),
                "independent" to JsonPrimitive(independent),
            ))
            storage.save(latest.copy(finalArchivePending = latest.finalArchivePending +
                (key to current.copy(body = ready, previewReady = true))))
        }
        preview
    }

fun TeamDirectorySession.sendFinalArchive(key: String): FinalArchiveReceipt = synchronized(storage.monitor) {
    val current = requireNotNull(storage.load().finalArchivePending[key])
    val latest = authorizeFinalArchive(current)
    check(current.previewReady) { "请先预览重复来源和球员对应" }
    val commit = finalArchiveRequest(current, "commit")
    val document = SharedMatchDocument(commit)
    require(document.teamID == current.teamID)
    // The pending entry is removed and the receipt added in one save, so the key moves to receipts
    // and cannot be staged again.
    FinalArchiveReceipt(current, document).also {
        storage.save(latest.copy(
            finalArchivePending = latest.finalArchivePending - key,
            finalArchiveReceipts = latest.finalArchiveReceipts + (key to it),
        ))
    }
}

/**
 * On a fault that requires recovery review the flag is saved first, so authorizeFinalArchive
 * blocks later steps, and then the fault is rethrown.
 */
private fun TeamDirectorySession.finalArchiveRequest(pending: PendingFinalArchive, action: String): JsonObject =
    try {
        client.transport.request("POST", "teams/${pending.teamID}/history-imports/$action", pending.body)
    } catch (fault: TeamServiceFault) {
        if (fault.requiresRecoveryReview) {
            storage.save(storage.load().copy(requiresRecoveryReview = true))
        }
        throw fault
    }

/**
 * Entries for inaccessible teams always leave the live maps, but only those whose IDs are not
 * already held in recovery work go into the new work item. That item is appended only when it
 * holds something.
 */
fun TeamDirectoryState.isolateFinalArchives(
    epoch: String,
    accessible: (String) -> Boolean,
): TeamDirectoryState {
    val pending = finalArchivePending.filterValues { !accessible(it.teamID) }
    val receipts = finalArchiveReceipts.filterValues { !accessible(it.request.teamID) }
    if (pending.isEmpty() && receipts.isEmpty()) return this
    val work = PreservedRecoveryWork(
        id = UUID.randomUUID().toString(),
        previousEpoch = directory?.recoveryEpoch,
        recoveryEpoch = epoch,
        savedAt = System.currentTimeMillis(),
        finalRequests = pending.values.filter { archive -> recoveryWork.none { work -> work.finalRequests.any { it.id == archive.id } } },
        finalReceipts = receipts.values.filter { receipt -> recoveryWork.none { work -> work.finalReceipts.any { it.request.id == receipt.request.id } } },
    )
    return copy(
        recoveryWork = if (work.finalRequests.isEmpty() && work.finalReceipts.isEmpty()) recoveryWork else recoveryWork + work,
        finalArchivePending = finalArchivePending - pending.keys,
        finalArchiveReceipts = finalArchiveReceipts - receipts.keys,
    )
}
