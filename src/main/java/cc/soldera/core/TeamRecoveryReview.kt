/*
 * Handles the service's recovery review. When a 409 fault calls for review, local pending work
 * that is not yet stashed is kept as a PreservedRecoveryWork entry. reconcileAfterRecovery then
 * refetches every team and every match page under the storage monitor, checking that the recovery
 * epoch and the team directory stay unchanged. It saves the stash before asking the service to
 * confirm the review, and only after confirmation replaces the caches and clears the pending
 * queues.
 */
package cc.soldera.core

import java.util.UUID
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Only a 409 carrying one of these two codes triggers review; any other 409 does not.
 */
val TeamServiceFault.requiresRecoveryReview: Boolean
    get() = status == 409 && code in setOf("recovery_review", "recovery_changed")

/**
 * Items already held by an earlier recoveryWork entry are skipped by id, so repeated calls do not
 * stash the same work twice.
 */
fun TeamDirectoryState.preservingRecoveryWork(epoch: String): TeamDirectoryState {
    val directory = pending?.takeIf { pending ->
        recoveryWork.none { work -> work.directoryRequest?.id == pending.id }
    }
    val matchControls = matchPending.values.filter { control ->
        recoveryWork.none { work -> work.matchRequests.any { saved -> saved.id == control.id } }
    }
    val watchControls = watchPending.values.filter { control ->
        recoveryWork.none { work -> work.watchRequests.any { saved -> saved.id == control.id } }
    }
    // Keeps matches written by this device (device IDs compared ignoring case) or with a pending
    // control. A match counts as already saved only if id, revision and digest all agree, so a
    // newer revision is stashed again.
    val matchCandidates = matches.values.filter { match ->
        match.document.writerDeviceID.equals(deviceID, true) ||
            match.document.id in matchPending ||
            match.document.id in watchPending
    }.filter { match ->
        recoveryWork.none { work ->
            work.matches.any { saved ->
                saved.document.id == match.document.id &&
                    saved.document.revision == match.document.revision &&
                    saved.document.digest == match.document.digest
            }
        }
    }
    val finalRequests = finalArchivePending.values.filter { request ->
        recoveryWork.none { work ->
            work.finalRequests.any { saved -> saved.id == request.id }
        }
    }
    // Receipts are deduplicated by the id of their request.
    val finalReceipts = finalArchiveReceipts.values.filter { receipt ->
        recoveryWork.none { work ->
            work.finalReceipts.any { saved -> saved.request.id == receipt.request.id }
        }
    }
    if (directory == null && matchControls.isEmpty() &&
        matchCandidates.isEmpty() && watchControls.isEmpty() &&
        finalRequests.isEmpty() && finalReceipts.isEmpty()
    ) return this
    // previousEpoch is null when no directory was ever loaded.
    val work = PreservedRecoveryWork(
        id = UUID.randomUUID().toString(),
        previousEpoch = this.directory?.recoveryEpoch,
        recoveryEpoch = appleUUID(epoch),
        savedAt = System.currentTimeMillis(),
        directoryRequest = directory,
        matchRequests = matchControls,
        matches = matchCandidates,
        watchRequests = watchControls,
        finalRequests = finalRequests,
        finalReceipts = finalReceipts,
    )
    // Earlier recoveryWork entries are kept; the new entry is appended.
    return copy(recoveryWork = recoveryWork + work)
}

/**
 * The whole review runs inside storage.monitor, so callers synchronizing on it cannot interleave
 * with the load, the saves or the checks.
 */
fun TeamDirectorySession.reconcileAfterRecovery(confirmed: Boolean): TeamDirectory {
    synchronized(storage.monitor) {
        val saved = storage.load()
        // Fails with IllegalArgumentException before any network request if confirmation, the
        // review flag or a device ID is missing.
        require(confirmed && saved.requiresRecoveryReview && saved.deviceID != null) {
            "请先明确确认保留本机记录并核对恢复后的资料"
        }
        val directory = client.teams()
        val rosters = linkedMapOf<String, CachedTeamRoster>()
        val fetchedMatches = linkedMapOf<String, CachedSharedMatch>()
        val cursors = linkedMapOf<String, Long>()
        for (summary in directory.teams) {
            val teamID = appleUUID(summary.id)
            val team = client.detail(teamID)
            // Detail must agree with the summary on id, member, role and revision; a mismatch
            // throws before anything is saved.
            check(
                team.team.id.equals(teamID, true) &&
                    team.memberID.equals(summary.memberID, true) &&
                    team.role == summary.role &&
                    team.team.revision == summary.revision
            ) { "球队或成员关系仍在变化，请重新核对" }
            rosters[teamID] = CachedTeamRoster(
                profile = team.team,
                memberID = summary.memberID,
                accessEpoch = summary.accessEpoch,
                recoveryEpoch = directory.recoveryEpoch,
            )
            var cursor = 0L
            var complete = false
            var pages = 0
            // At most 128 pages per team; an unfinished walk aborts the review.
            while (!complete) {
                // The counter reaches 129 only after 128 pages all reported hasMore; the loop then
                // exits with complete false and the check after the loop throws.
                if (++pages > 128) break
                val page = client.transport.request("GET", "teams/$teamID/games?cursor=$cursor", null)
                check(
                    page.getValue("recoveryEpoch").jsonPrimitive.content ==
                        directory.recoveryEpoch
                ) { "服务恢复代次仍在变化，请重新核对" }
                val nextCursor = page.getValue("cursor").jsonPrimitive.long
                val hasMore = page.getValue("hasMore").jsonPrimitive.boolean
                // A cursor may not move backward, and must advance while hasMore is true. For
                // example, from 40 a reply of 40 with hasMore would loop forever and is rejected,
                // while 40 with no more pages is accepted.
                check(
                    nextCursor >= cursor &&
                        (!hasMore || nextCursor > cursor)
                ) { "比赛游标无效，原记录已保留" }
                page.getValue("games").jsonArray.forEach { item ->
                    val document = SharedMatchDocument(item.jsonObject)
                    require(document.teamID == teamID)
                    // Deleted entries are taken from the listing; live ones are refetched in full
                    // so their payload is present.
                    val current = if (document.deleted) {
                        document
                    } else {
                        val body = client.transport.request(
                            "GET",
                            "teams/$teamID/games/${document.id}",
                            null,
                        )
                        SharedMatchDocument(body)
                    }
                    // The full document may be newer than the listing but never older, and a live
                    // one must carry a payload.
                    check(
                        current.id == document.id &&
                            current.teamID == teamID &&
                            current.revision >= document.revision &&
                            current.writerEpoch >= document.writerEpoch &&
                            (current.deleted || current.payload != null)
                    ) { "完整比赛仍在变化，请重新核对" }
                    val existing = fetchedMatches[current.id]
                    // Keeps the highest revision seen for a match id; on equal revisions the later
                    // copy wins.
                    if (existing == null || current.revision >= existing.document.revision) {
                        fetchedMatches[current.id] = CachedSharedMatch(
                            current,
                            summary.memberID,
                            summary.accessEpoch,
                            directory.recoveryEpoch,
                        )
                    }
                }
                complete = !hasMore
                cursor = nextCursor
            }
            check(complete) { "比赛数量超过本次核对上限，原记录已保留" }
            cursors[teamID] = cursor
        }
        // Any change to the directory during the walk aborts the review before anything is saved.
        check(client.teams() == directory) { "核对期间球队授权发生变化，请重新核对" }
        // The stash is persisted before the POST, so pending work survives in recoveryWork if
        // confirmation fails.
        val persisted = saved.preservingRecoveryWork(directory.recoveryEpoch)
        storage.save(persisted)
        val result = client.transport.request(
            "POST",
            "devices/recovery-review",
            buildJsonObject { put("recoveryEpoch", directory.recoveryEpoch) },
        )
        // Missing fields count as not reviewed, and the service must echo the same epoch.
        val reviewed = result["reviewed"]?.jsonPrimitive?.boolean == true &&
            result["recoveryEpoch"]?.jsonPrimitive?.content == directory.recoveryEpoch
        check(reviewed) { "服务尚未确认核对结果，原记录已保留" }
        check(client.teams() == directory) { "服务资料再次变化，请重新核对" }
        // A binding survives only if the old directory held exactly one team with that id and the
        // new directory still shows the same member and access epoch. A changed accessEpoch drops
        // the binding.
        val stillAuthorized = persisted.bindings.filter { binding ->
            val previous = persisted.directory?.teams?.singleOrNull {
                it.id.equals(binding.cloudTeamID, true)
            }
            previous != null && directory.teams.any { current ->
                current.id.equals(binding.cloudTeamID, true) &&
                    current.memberID == previous.memberID &&
                    current.accessEpoch == previous.accessEpoch
            }
        }
        // Clearing the pending maps loses nothing, because their contents were stashed in
        // recoveryWork before the POST.
        storage.save(
            persisted.copy(
                directory = directory,
                pending = null,
                requiresRecoveryReview = false,
                profiles = rosters,
                bindings = stillAuthorized,
                matches = fetchedMatches,
                matchCursors = cursors,
                matchPending = emptyMap(),
                watchPending = emptyMap(),
                finalArchivePending = emptyMap(),
                finalArchiveReceipts = emptyMap(),
            ),
        )
        return directory
    }
}
