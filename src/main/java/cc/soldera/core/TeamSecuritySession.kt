/*
 * Runs team security operations against a remote directory service: device pairing, device
 * removal, recovery-card rotation and redemption, and team dissolve and restore. It also folds
 * their outcomes into the locally stored directory state. Read calls take storage.monitor, refresh
 * the directory, refuse while requiresRecoveryReview is set, then call client.transport.request
 * and decode the JSON reply. Mutating calls only stage a request through prepare, with kind
 * security and a TeamSecurityAction. For such a staged PendingDirectoryRequest, securityPath gives
 * the URL path, validateSecurityReply checks the server's reply and applyingSecurity merges that
 * reply into TeamDirectoryState. withoutTeam is the shared purge applied whenever a team leaves
 * this device.
 */
package cc.soldera.core

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Maps a staged request to its relative path by action. requireNotNull throws
 * IllegalArgumentException when securityAction, or the teamID or targetID that the branch reads,
 * is null. pairCreate and recoveryRedeem read neither id, so any team they refer to travels only
 * in the body.
 */
internal fun PendingDirectoryRequest.securityPath(): String {
    val action = requireNotNull(securityAction)
    return when (action) {
        TeamSecurityAction.pairCreate -> "pairings"
        TeamSecurityAction.pairApprove -> "teams/${appleUUID(requireNotNull(teamID))}/pairings/${appleUUID(requireNotNull(targetID))}/approve"
        TeamSecurityAction.pairAccept -> "pairings/${appleUUID(requireNotNull(targetID))}/accept"
        TeamSecurityAction.pairCancel -> "pairings/${appleUUID(requireNotNull(targetID))}/cancel"
        TeamSecurityAction.deviceRemove -> "teams/${appleUUID(requireNotNull(teamID))}/devices/${appleUUID(requireNotNull(targetID))}"
        TeamSecurityAction.recoveryRotate -> "teams/${appleUUID(requireNotNull(teamID))}/recovery/rotate"
        TeamSecurityAction.recoveryRedeem -> "recovery/redeem"
        TeamSecurityAction.teamDissolve -> "teams/${appleUUID(requireNotNull(teamID))}/dissolve"
        // Restore takes the team id from targetID, where dissolve uses teamID; applyingSecurity
        // follows the same split when it purges the team.
        TeamSecurityAction.teamRestore -> "teams/${appleUUID(requireNotNull(targetID))}/restore"
    }
}

/**
 * Returns nothing and signals a mismatch only by throwing; IllegalArgumentException comes from
 * require, and decoding or getValue failures throw their own exceptions.
 */
internal fun PendingDirectoryRequest.validateSecurityReply(response: JsonObject) {
    val action = requireNotNull(securityAction)
    when (action) {
        TeamSecurityAction.pairCreate, TeamSecurityAction.pairApprove, TeamSecurityAction.pairAccept -> {
            val pairing = TeamDirectoryJson.format.decodeFromJsonElement<DevicePairing>(response)
            // pairCreate stages no targetID, so any pairing id passes; approve and accept must
            // echo the pairing they targeted, compared ignoring case.
            require(targetID == null || pairing.id.equals(targetID, true))
        }
        TeamSecurityAction.pairCancel -> require(response["cancelled"]?.jsonPrimitive?.boolean == true)
        // A missing field yields null, and null.equals of a non-null id is false. So a reply
        // lacking deviceID or teamID fails whenever both ids were staged.
        TeamSecurityAction.deviceRemove -> require(
            response["removed"]?.jsonPrimitive?.boolean == true &&
                response["deviceID"]?.jsonPrimitive?.content.equals(targetID, true) &&
                response["teamID"]?.jsonPrimitive?.content.equals(teamID, true)
        )
        TeamSecurityAction.recoveryRotate, TeamSecurityAction.recoveryRedeem -> {
            val status = TeamDirectoryJson.format.decodeFromJsonElement<ManagementRecoveryStatus>(response)
            require(
                status.version > 0L &&
                    status.teamID.equals(
                        teamID ?: body.getValue("teamID").jsonPrimitive.content,
                        true
                    )
            )
            if (action == TeamSecurityAction.recoveryRedeem) {
                require(
                    response["recovered"]?.jsonPrimitive?.boolean == true &&
                        response["role"]?.jsonPrimitive?.content == "admin"
                )
                // getValue throws if memberID is missing from the reply; the appleUUID result is
                // not kept.
                appleUUID(response.getValue("memberID").jsonPrimitive.content)
            }
        }
        TeamSecurityAction.teamDissolve, TeamSecurityAction.teamRestore -> {
            // Example: restore staged with teamID null and targetID X passes only if the reply's
            // teamID equals X ignoring case and "restored" is true.
            val field = if (action == TeamSecurityAction.teamDissolve) "dissolved" else "restored"
            require(
                response["teamID"]?.jsonPrimitive?.content.equals(teamID ?: targetID, true) &&
                    response[field]?.jsonPrimitive?.boolean == true
            )
        }
    }
}

/**
 * Gate shared by the role-checked reads: it refreshes first and blocks during recovery review.
 * singleOrNull returns null both when no team matches and when more than one does, so either case
 * throws IllegalArgumentException. With admin = true, a matching team whose role is not admin also
 * counts as no match.
 */
private fun TeamDirectorySession.securityMember(teamID: String, admin: Boolean = false): RemoteTeam {
    val directory = refresh()
    if (storage.load().requiresRecoveryReview) {
        throw IllegalStateException("请先核对恢复后的资料")
    }
    return directory.teams.singleOrNull { team ->
        team.id.equals(teamID, true) && (!admin || team.role == TeamRole.admin)
    } ?: throw IllegalArgumentException("当前角色不能进行此安全操作")
}

/** Reads remote devices only after a fresh online role check. */
fun TeamDirectorySession.teamDevices(teamID: String): List<PairedTeamDevice> = synchronized(storage.monitor) {
    // The returned team is unused; the call serves only as the membership check before the
    // request.
    securityMember(teamID)
    val response = client.transport.request(
        method = "GET",
        path = "teams/${appleUUID(teamID)}/devices",
        body = null
    )
    // getValue throws if the reply has no "devices" array; each element is decoded on its own into
    // PairedTeamDevice.
    response.getValue("devices").jsonArray.map { item ->
        TeamDirectoryJson.format.decodeFromJsonElement(PairedTeamDevice.serializer(), item)
    }
}

/**
 * Fetches one pairing with no team-role check, unlike teamDevices, then writes the fresh copy into
 * whichever local pairing slot holds the same id.
 */
fun TeamDirectorySession.pairing(pairingID: String): DevicePairing = synchronized(storage.monitor) {
    refresh()
    if (storage.load().requiresRecoveryReview) {
        throw IllegalStateException("请先核对恢复后的资料")
    }
    val response = client.transport.request(
        method = "GET",
        path = "pairings/${appleUUID(pairingID)}",
        body = null
    )
    val pairing = TeamDirectoryJson.format.decodeFromJsonElement(DevicePairing.serializer(), response)
    require(pairing.id.equals(pairingID, true))
    // State is loaded again after the request, so any state saved during refresh is built on
    // rather than overwritten.
    val state = storage.load()
    // The incoming slot keeps its saved token and swaps only the request, while the outgoing slot
    // is replaced whole.
    val incoming = state.pairing?.let { if (it.request.id == pairing.id) it.copy(request = pairing) else it }
    storage.save(
        state.copy(
            pairing = incoming,
            outgoingPairing = state.outgoingPairing?.let { if (it.id == pairing.id) pairing else it }
        )
    )
    pairing
}

/**
 * Nothing is stored; the token is passed through TeamSecrets.validate before it is sent.
 */
fun TeamDirectorySession.previewPairing(teamID: String, token: String): DevicePairing =
    synchronized(storage.monitor) {
        securityMember(teamID)
        val response = client.transport.request(
            method = "POST",
            path = "teams/${appleUUID(teamID)}/pairings/preview",
            body = buildJsonObject {
                put("token", TeamSecrets.validate(token))
            }
        )
        TeamDirectoryJson.format.decodeFromJsonElement(DevicePairing.serializer(), response)
    }

fun TeamDirectorySession.recoveryStatus(teamID: String): ManagementRecoveryStatus =
    synchronized(storage.monitor) {
        // Only an admin of the team may read its recovery status.
        securityMember(teamID, admin = true)
        val response = client.transport.request(
            method = "GET",
            path = "teams/${appleUUID(teamID)}/recovery",
            body = null
        )
        val status = TeamDirectoryJson.format.decodeFromJsonElement(
            ManagementRecoveryStatus.serializer(),
            response
        )
        require(status.teamID.equals(teamID, true))
        val state = storage.load()
        val card = state.recoveryCards.singleOrNull { it.teamID.equals(teamID, true) }
        // Example with a local card at version 3: server version 2 throws; version 4 drops the
        // card; version 3 with hasCode false drops it; version 3 with hasCode true or null keeps
        // it.
        if (card != null && status.version < card.version) {
            throw IllegalStateException("恢复卡版本倒退，请核对服务状态")
        }
        if (card != null && (status.version != card.version || status.hasCode == false)) {
            storage.save(
                state.copy(
                    recoveryCards = state.recoveryCards.filterNot {
                        it.teamID.equals(teamID, true)
                    }
                )
            )
        }
        status
    }

/**
 * Checks only the recovery-review flag, not membership, and sends input.token as given without
 * TeamSecrets.validate.
 */
fun TeamDirectorySession.previewManagementRecovery(
    input: ManagementRecoveryInput
): ManagementRecoveryStatus = synchronized(storage.monitor) {
    refresh()
    if (storage.load().requiresRecoveryReview) {
        throw IllegalStateException("请先核对恢复后的资料")
    }
    val response = client.transport.request(
        method = "POST",
        path = "recovery/preview",
        body = buildJsonObject {
            put("teamID", appleUUID(input.teamID))
            put("token", input.token)
        }
    )
    TeamDirectoryJson.format.decodeFromJsonElement(ManagementRecoveryStatus.serializer(), response)
}

fun TeamDirectorySession.preparePairing(label: String): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = null,
        securityAction = TeamSecurityAction.pairCreate
    ) {
        teamText(label, true)
        put("label", label)
        // A fresh random token goes into the body; applyingSecurity later copies it into
        // SavedDevicePairing, so this device keeps it after the pairing is created.
        put("token", TeamSecrets.random())
    }

fun TeamDirectorySession.preparePairApproval(
    preview: DevicePairing,
    token: String,
    confirmed: Boolean
): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = appleUUID(requireNotNull(preview.teamID)),
        targetID = preview.id,
        securityAction = TeamSecurityAction.pairApprove
    ) {
        // The preview must still be pending and carry a memberRevision; its phrase and
        // memberRevision are echoed to the server along with the validated token.
        require(confirmed && preview.status == "pending" && preview.memberRevision != null) {
            "请先核对新设备、身份与配对短语"
        }
        put("token", TeamSecrets.validate(token))
        put("phrase", preview.phrase)
        put("memberRevision", preview.memberRevision)
    }

fun TeamDirectorySession.preparePairAcceptance(offer: DevicePairing, confirmed: Boolean): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = null,
        targetID = offer.id,
        securityAction = TeamSecurityAction.pairAccept
    ) {
        require(confirmed && offer.status == "offered" && offer.memberRevision != null) {
            "请先核对球队、称呼、角色和短语"
        }
        // check throws IllegalStateException unless the offer is the incoming pairing saved on
        // this device.
        check(storage.load().pairing?.request?.id == offer.id) { "不是此设备保存的配对请求" }
        put("phrase", offer.phrase)
        put("memberRevision", offer.memberRevision)
    }

/**
 * Sends an empty body; teamID is optional, and applyingSecurity clears whichever local pairing
 * slot matches targetID.
 */
fun TeamDirectorySession.preparePairCancellation(pairingID: String, teamID: String? = null): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = teamID?.let(::appleUUID),
        targetID = appleUUID(pairingID),
        securityAction = TeamSecurityAction.pairCancel
    ) {}

fun TeamDirectorySession.prepareDeviceRemoval(
    teamID: String,
    device: PairedTeamDevice,
    confirmed: Boolean
): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = appleUUID(teamID),
        targetID = appleUUID(device.id),
        securityAction = TeamSecurityAction.deviceRemove
    ) {
        require(confirmed) { "请先确认移除这台设备" }
        put("memberID", appleUUID(device.memberID))
        // The device's revision is sent as baseRevision for the server to compare.
        put("baseRevision", device.revision)
    }

fun TeamDirectorySession.prepareRecoveryRotation(
    status: ManagementRecoveryStatus,
    confirmed: Boolean
): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = appleUUID(status.teamID),
        securityAction = TeamSecurityAction.recoveryRotate
    ) {
        require(confirmed) { "请确认旧恢复卡将失效" }
        // The admin check reads the cached directory without refreshing, and directory!! throws
        // NullPointerException if none is loaded.
        require(
            storage.load().directory!!.teams.any {
                it.id.equals(status.teamID, true) && it.role == TeamRole.admin
            }
        )
        // The new token is created locally, and applyingSecurity stores it as the team's recovery
        // card once the rotation reply arrives.
        put("newToken", TeamSecrets.random())
        put("baseVersion", status.version)
        put("confirmReset", true)
    }

fun TeamDirectorySession.prepareManagementRecovery(
    input: ManagementRecoveryInput,
    preview: ManagementRecoveryStatus,
    nickname: String,
    confirmed: Boolean
): String =
    prepare(
        kind = DirectoryRequestKind.security,
        teamID = null,
        securityAction = TeamSecurityAction.recoveryRedeem
    ) {
        // The preview must belong to the same team as the input and report a positive version,
        // which is then sent as baseVersion.
        require(confirmed && input.teamID.equals(preview.teamID, true) && preview.version > 0L) {
            "请明确确认：原授权、邀请和观看入口将失效，比赛保留"
        }
        teamText(nickname, true)
        put("teamID", appleUUID(input.teamID))
        put("token", input.token)
        put("newToken", TeamSecrets.random())
        put("nickname", nickname)
        put("baseVersion", preview.version)
        put("confirmReset", true)
    }

fun TeamDirectorySession.confirmRecoveryCardSaved(teamID: String, version: Long) {
    synchronized(storage.monitor) {
        val state = storage.load()
        // Matching on version too means a confirmation for a card replaced by a later rotation
        // fails instead of marking the new card.
        require(state.recoveryCards.any {
            it.teamID.equals(teamID, true) && it.version == version
        }) { "恢复卡已经变化，请重新保存" }
        storage.save(
            state.copy(
                recoveryCards = state.recoveryCards.map { card ->
                    if (card.teamID.equals(teamID, true) && card.version == version) {
                        card.copy(confirmedSaved = true)
                    } else card
                }
            )
        )
    }
}

/**
 * Archives a definitively rejected security request for review and clears it
 * from the pending slot.
 */
fun TeamDirectorySession.quarantineRejectedSecurity(operationID: String, confirmed: Boolean) {
    synchronized(storage.monitor) {
        val state = storage.load()
        val pending = requireNotNull(state.pending)
        val rejected = requireNotNull(state.lastFailure)
        // Statuses outside this set, such as 500 or 429, leave the request in the pending slot.
        require(
            confirmed &&
                pending.kind == DirectoryRequestKind.security &&
                pending.id == operationID &&
                rejected.operationID == operationID &&
                rejected.status in setOf(400, 403, 404, 409, 410, 413, 426) &&
                !state.requiresRecoveryReview
        ) { "结果尚未明确或需恢复核对，不能归档重做" }
        // The rejected request and its failure are appended to reviewedRequests, not replacing
        // earlier entries.
        storage.save(
            state.copy(
                pending = null,
                lastFailure = null,
                reviewedRequests = state.reviewedRequests + ReviewedDirectoryRequest(
                    request = pending,
                    failure = rejected
                )
            )
        )
    }
}

/**
 * Returns the state after a successful security reply; a request with no security action leaves
 * the state unchanged.
 */
internal fun TeamDirectoryState.applyingSecurity(
    pending: PendingDirectoryRequest,
    response: JsonObject
): TeamDirectoryState =
    when (pending.securityAction) {
        null -> this
        TeamSecurityAction.pairCreate -> copy(
            pairing = SavedDevicePairing(
                token = pending.body.getValue("token").jsonPrimitive.content,
                request = TeamDirectoryJson.format.decodeFromJsonElement(DevicePairing.serializer(), response)
            )
        )
        TeamSecurityAction.pairApprove -> copy(
            outgoingPairing = TeamDirectoryJson.format.decodeFromJsonElement(
                DevicePairing.serializer().nullable,
                response
            )
        )
        // Only updates an existing incoming pairing, keeping its token; with no saved pairing the
        // slot stays null.
        TeamSecurityAction.pairAccept -> copy(
            pairing = pairing?.copy(
                request = TeamDirectoryJson.format.decodeFromJsonElement(DevicePairing.serializer(), response)
            )
        )
        // Clears the incoming or outgoing pairing, or both, when its id matches the cancelled
        // target ignoring case.
        TeamSecurityAction.pairCancel -> copy(
            pairing = pairing?.takeUnless { it.request.id.equals(pending.targetID, true) },
            outgoingPairing = outgoingPairing?.takeUnless { it.id.equals(pending.targetID, true) }
        )
        // Only when the removed device is this device (targetID equals deviceID) is the whole team
        // purged locally; removing another device changes nothing here.
        TeamSecurityAction.deviceRemove -> if (pending.targetID == deviceID) {
            withoutTeam(requireNotNull(pending.teamID))
        } else this
        TeamSecurityAction.recoveryRotate, TeamSecurityAction.recoveryRedeem -> {
            val status = TeamDirectoryJson.format.decodeFromJsonElement(
                ManagementRecoveryStatus.serializer(),
                response
            )
            // Redeem purges the team's existing local data and both pairing slots before storing
            // the new card; rotate keeps everything else.
            val withTeam = if (pending.securityAction == TeamSecurityAction.recoveryRedeem) {
                withoutTeam(status.teamID).copy(
                    pairing = null,
                    outgoingPairing = null
                )
            } else this
            // Keeps one card per team: for team T holding a card at version 2, a reply at version
            // 3 replaces it with a card holding version 3 and the body's newToken.
            withTeam.copy(
                recoveryCards = withTeam.recoveryCards.filterNot {
                    it.teamID.equals(status.teamID, true)
                } + SavedManagementCard(
                    teamID = status.teamID,
                    teamName = status.teamName,
                    token = pending.body.getValue("newToken").jsonPrimitive.content,
                    version = status.version
                )
            )
        }
        TeamSecurityAction.teamDissolve -> withoutTeam(requireNotNull(pending.teamID))
        TeamSecurityAction.teamRestore -> withoutTeam(requireNotNull(pending.targetID))
    }

/**
 * Removes every trace of one team; map keys use the appleUUID form of the id, while list filters
 * compare the raw id ignoring case.
 */
private fun TeamDirectoryState.withoutTeam(id: String): TeamDirectoryState {
    val key = appleUUID(id)
    // Inside copy, matches still refers to the state before filtering, so watchLinks whose matches
    // are being removed here are still found and dropped. Retained secrets are matched by the
    // request's teamID, falling back to the response's.
    return copy(
        directory = directory?.copy(teams = directory.teams.filterNot { it.id.equals(id, true) }),
        retainedSecrets = retainedSecrets.filterNot {
            (it.request.teamID ?: it.response["teamID"]?.jsonPrimitive?.content).equals(id, true)
        },
        profiles = profiles - key,
        bindings = bindings.filterNot { it.cloudTeamID.equals(id, true) },
        matches = matches.filterNot { it.value.document.teamID.equals(id, true) },
        matchCursors = matchCursors - key,
        matchReceipts = matchReceipts.filterNot { it.value.request.teamID.equals(id, true) },
        recoveryCards = recoveryCards.filterNot { it.teamID.equals(id, true) },
        fixedInvitations = fixedInvitations - key,
        watchReceipts = watchReceipts.filterNot { it.value.request.teamID.equals(id, true) },
        watchLinks = watchLinks.filterNot { (matchID, _) ->
            matches[matchID]?.document?.teamID.equals(id, true)
        }
    )
}
