/*
 * Exposes the team directory session and the local game repository to Android code as suspend
 * functions, and runs each body on Dispatchers.IO so that blocking session and repository work
 * happens off the caller's thread. Most methods pass their arguments to the session unchanged and
 * return its result. A few combine the two collaborators: archive staging and source listing read
 * iOS backups through the repository, and publishing decodes a stored local team before creating a
 * shared one. maintainSharedLive reads one session snapshot, filters its matches and sends a
 * heartbeat for each one that qualifies.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.AppleSourceBackup
import cc.soldera.core.DevicePairing
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.HistoricalWatchMode
import cc.soldera.core.IncomingTeamLink
import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.ManagementRecoveryStatus
import cc.soldera.core.MatchControl
import cc.soldera.core.MatchViewer
import cc.soldera.core.PairedTeamDevice
import cc.soldera.core.PendingFinalArchive
import cc.soldera.core.SharedMatchDocument
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.SharedTeamMember
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.Team
import cc.soldera.core.TeamDirectorySession
import cc.soldera.core.TeamRole
import cc.soldera.core.TeamServiceLink
import cc.soldera.core.audit
import cc.soldera.core.consumeIncomingLink
import cc.soldera.core.dissolvedTeams
import cc.soldera.core.gameJson
import cc.soldera.core.finalForWatching
import cc.soldera.core.liveAvailable
import cc.soldera.core.invitationPreview
import cc.soldera.core.match
import cc.soldera.core.matchParticipants
import cc.soldera.core.matchViewers
import cc.soldera.core.matches
import cc.soldera.core.parkWatching
import cc.soldera.core.prepareDeviceRemoval
import cc.soldera.core.prepareExternalViewer
import cc.soldera.core.prepareManagementRecovery
import cc.soldera.core.prepareMatchControl
import cc.soldera.core.prepareRecoveryRotation
import cc.soldera.core.prepareSharedLive
import cc.soldera.core.prepareTeamDissolution
import cc.soldera.core.prepareTeamRestoration
import cc.soldera.core.prepareViewerMember
import cc.soldera.core.prepareWatchInvitation
import cc.soldera.core.prepareWatchMode
import cc.soldera.core.prepareWatchTicket
import cc.soldera.core.preparePairing
import cc.soldera.core.preparePairAcceptance
import cc.soldera.core.preparePairApproval
import cc.soldera.core.preparePairCancellation
import cc.soldera.core.previewFinalArchive
import cc.soldera.core.previewManagementRecovery
import cc.soldera.core.previewPairing
import cc.soldera.core.pairing
import cc.soldera.core.quarantineRejectedSecurity
import cc.soldera.core.reconcileAfterRecovery
import cc.soldera.core.recoveryStatus
import cc.soldera.core.confirmRecoveryCardSaved
import cc.soldera.core.retainIncomingLink
import cc.soldera.core.sendFinalArchive
import cc.soldera.core.sendMatchControl
import cc.soldera.core.sendWatching
import cc.soldera.core.sharedLiveHeartbeat
import cc.soldera.core.stageFinalArchive
import cc.soldera.core.teamDevices

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Keeps no state beyond the repository and the session, so every call reaches them and reflects
 * their current data.
 */
class AndroidTeamSharing(
    private val local: GameRepository,
    private val session: TeamDirectorySession
) {
    /**
     * Takes a new snapshot on every call; nothing is cached here.
     */
    suspend fun state() = withContext(Dispatchers.IO) { session.snapshot() }
    suspend fun stageFinalArchive(
        backupID: String,
        gameID: String,
        teamID: String,
        confirmed: Boolean
    ): PendingFinalArchive = withContext(Dispatchers.IO) {
        // Exports the whole backup as raw bytes and gives those bytes, not parsed games, to the
        // session, which reads the game from them.
        val bytes = local.exportAppleBackup(backupID)
        session.stageFinalArchive(
            bytes,
            gameID,
            teamID,
            confirmed
        )
    }
    /**
     * independent defaults to false, so callers that omit it get the session's default preview.
     */
    suspend fun previewFinalArchive(key: String, independent: Boolean = false) = withContext(Dispatchers.IO) {
        session.previewFinalArchive(key, independent)
    }
    suspend fun sendFinalArchive(key: String) = withContext(Dispatchers.IO) {
        session.sendFinalArchive(key)
    }
    /** This device's finished games from iOS backups, each with its backup's id, as stageFinalArchive takes them. */
    suspend fun finalArchiveSources() = withContext(Dispatchers.IO) {
        // Exports and parses every backup the repository lists, keeping only games that are final
        // and not practice, each paired with its backup id. For example, backups holding 3 and 1
        // qualifying games give 4 pairs, in backup order. Any export or parse exception ends the
        // whole call, and nothing is returned.
        local.appleBackupSummaries().flatMap { backup ->
            AppleSourceBackup.prepare(local.exportAppleBackup(backup.id)).games().filter { it.isFinal && !it.practice }.map { backup.id to it }
        }
    }
    suspend fun reconnect(confirmed: Boolean) = withContext(Dispatchers.IO) { session.reconnect(confirmed) }
    /**
     * Incoming links are handed over whole here, and are later referred to only by id in
     * consumeIncomingLink.
     */
    suspend fun retainIncomingLink(link: IncomingTeamLink) = withContext(Dispatchers.IO) {
        session.retainIncomingLink(link)
    }
    suspend fun consumeIncomingLink(id: String) = withContext(Dispatchers.IO) {
        session.consumeIncomingLink(id)
    }
    suspend fun reconcileAfterRecovery(confirmed: Boolean) = withContext(Dispatchers.IO) {
        session.reconcileAfterRecovery(confirmed)
    }
    suspend fun dissolvedTeams() = withContext(Dispatchers.IO) { session.dissolvedTeams() }
    suspend fun prepareTeamDissolution(
        profile: SharedTeamProfile,
        name: String,
        confirmed: Boolean
    ) = withContext(Dispatchers.IO) {
        session.prepareTeamDissolution(profile, name, confirmed)
    }
    suspend fun prepareTeamRestoration(team: DissolvedTeam, confirmed: Boolean) = withContext(Dispatchers.IO) {
        session.prepareTeamRestoration(team, confirmed)
    }
    /**
     * The nullable before is passed through as given; its meaning is left to the session.
     */
    suspend fun audit(teamID: String, from: Long, action: String, before: Long?) = withContext(Dispatchers.IO) {
        session.audit(teamID, from, action, before)
    }
    suspend fun refresh() = withContext(Dispatchers.IO) { session.refresh() }
    suspend fun prepareCreate(name: String, nickname: String) = withContext(Dispatchers.IO) { session.prepareCreate(name, nickname) }
    /**
     * The raw input goes to the session for preview, while prepareJoin below first converts it
     * with TeamServiceLink.invitation.
     */
    suspend fun previewInvitation(input: String) = withContext(Dispatchers.IO) { session.invitationPreview(input) }
    suspend fun prepareJoin(input: String, nickname: String) = withContext(Dispatchers.IO) {
        // Builds the invitation from the raw input before the session is involved, so anything
        // TeamServiceLink.invitation throws reaches the caller without a session call.
        session.prepareJoin(TeamServiceLink.invitation(input), nickname)
    }
    suspend fun prepareLeave(teamID: String) = withContext(Dispatchers.IO) { session.prepareLeave(teamID) }
    /**
     * force defaults to false, so a plain call leaves the choice of fetching to the session.
     */
    suspend fun roster(teamID: String, force: Boolean = false) = withContext(Dispatchers.IO) { session.roster(teamID, force) }
    suspend fun members(teamID: String) = withContext(Dispatchers.IO) { session.members(teamID) }
    suspend fun invitations(teamID: String) = withContext(Dispatchers.IO) { session.invitations(teamID) }
    suspend fun preparePublish(localTeamID: String, nickname: String) = withContext(Dispatchers.IO) {
        // The new val shadows the repository property; in its own initializer, local still means
        // the repository. first() takes the teams flow's next emission, and singleOrNull yields
        // null both when no team matches and when two ids differ only in case, such as "abc" and
        // "ABC".
        val local = local.teams.first().singleOrNull {
            it.id.equals(localTeamID, ignoreCase = true)
        } ?: throw IllegalStateException("本机球队不存在，未发送任何资料")
        // Decodes the stored payload as a Team with gameJson, so a payload that fails to decode
        // throws here before the session receives anything.
        session.prepareCreate(gameJson.decodeFromString(Team.serializer(), local.payload), nickname)
    }
    /**
     * The revision the caller supplies is forwarded unchanged; this class does no check of its
     * own.
     */
    suspend fun prepareProfile(teamID: String, revision: Long, name: String, shortName: String, city: String) =
        withContext(Dispatchers.IO) { session.prepareProfile(teamID, revision, name, shortName, city) }
    suspend fun preparePlayer(teamID: String, revision: Long, player: SharedRosterPlayer) =
        withContext(Dispatchers.IO) { session.preparePlayer(teamID, revision, player) }
    /**
     * remove defaults to false; the same session call serves both setting a role and removing a
     * member.
     */
    suspend fun prepareMember(teamID: String, member: SharedTeamMember, role: TeamRole, remove: Boolean = false) =
        withContext(Dispatchers.IO) { session.prepareMember(teamID, member, role, remove) }
    suspend fun prepareInvite(teamID: String, role: TeamRole) = withContext(Dispatchers.IO) { session.prepareInvite(teamID, role) }
    /**
     * rotate defaults to false when the caller omits it.
     */
    suspend fun prepareFixedInvite(teamID: String, rotate: Boolean = false) = withContext(Dispatchers.IO) {
        session.prepareFixedInvite(teamID, rotate)
    }
    suspend fun prepareRevoke(teamID: String, invitationID: String) = withContext(Dispatchers.IO) {
        session.prepareRevoke(teamID, invitationID)
    }
    suspend fun sendPending() = withContext(Dispatchers.IO) { session.sendPending() }
    suspend fun keepRejectedAsDraft(operationID: String) = withContext(Dispatchers.IO) {
        session.keepRejectedAsDraft(operationID)
    }
    suspend fun archiveRejectedOperation(operationID: String, confirmed: Boolean) = withContext(Dispatchers.IO) {
        session.archiveRejectedOperation(operationID, confirmed)
    }
    suspend fun matches(teamID: String) = withContext(Dispatchers.IO) { session.matches(teamID) }
    suspend fun match(teamID: String, gameID: String) = withContext(Dispatchers.IO) { session.match(teamID, gameID) }
    suspend fun viewers(teamID: String, gameID: String) = withContext(Dispatchers.IO) { session.matchViewers(teamID, gameID) }
    /**
     * Each watch method passes the caller's copy of the match document as expected, not a game id.
     */
    suspend fun watchMode(expected: SharedMatchDocument, mode: HistoricalWatchMode, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.prepareWatchMode(expected, mode, confirmed) }
    suspend fun watchMember(expected: SharedMatchDocument, id: String, allow: Boolean) = withContext(Dispatchers.IO) {
        session.prepareViewerMember(expected, id, allow)
    }
    suspend fun watchExternal(expected: SharedMatchDocument, viewer: MatchViewer, allow: Boolean) =
        withContext(Dispatchers.IO) { session.prepareExternalViewer(expected, viewer, allow) }
    suspend fun watchInvitation(expected: SharedMatchDocument) = withContext(Dispatchers.IO) {
        session.prepareWatchInvitation(expected)
    }
    suspend fun watchTicket(expected: SharedMatchDocument) = withContext(Dispatchers.IO) {
        session.prepareWatchTicket(expected)
    }
    suspend fun sharedLive(expected: SharedMatchDocument, enabled: Boolean, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.prepareSharedLive(expected, enabled, confirmed) }
    /**
     * Takes only the game id, unlike the watch preparation calls above, which take the whole
     * document.
     */
    suspend fun sendWatching(gameID: String) = withContext(Dispatchers.IO) { session.sendWatching(gameID) }
    suspend fun parkWatching(gameID: String, confirmed: Boolean) = withContext(Dispatchers.IO) {
        session.parkWatching(gameID, confirmed)
    }
    suspend fun sharedHeartbeat(teamID: String, gameID: String) = withContext(Dispatchers.IO) {
        session.sharedLiveHeartbeat(teamID, gameID)
    }
    /** 为本机持有写入权、且本机在该队不是普通成员的直播比赛发送心跳；单场失败忽略。 */
    suspend fun maintainSharedLive() = withContext(Dispatchers.IO) {
        // Uses a single snapshot for the whole pass, so changes made while heartbeats are sent are
        // not seen until the next call.
        val state = session.snapshot()
        // Without a directory there are no team roles to check, so the call returns without
        // sending anything.
        val directory = state.directory ?: return@withContext
        // With no device id, an expired credential or a pending recovery review, no heartbeat is
        // attempted.
        if (state.deviceID == null || state.credentialExpired || state.requiresRecoveryReview) {
            return@withContext
        }
        val current = state.matches.values.map { it.document }
        // Every condition must hold. The writer check ignores case, so writer "ab12" matches
        // device "AB12". The team id comparison is exact, so a match whose team is missing from
        // directory.teams, or whose role there is member, is skipped.
        val documents = current.filter {
            !it.deleted && it.canWrite && it.writerDeviceID.equals(state.deviceID, true) &&
                it.liveAvailable && !it.finalForWatching &&
                directory.teams.any { team -> team.id == it.teamID && team.role != TeamRole.member }
        }
        // Heartbeats are sent one at a time in map order.
        for (document in documents) {
            // Throws CancellationException before the next heartbeat if the coroutine has been
            // cancelled, so a cancelled pass stops between matches.
            ensureActive()
            // runCatching catches every Throwable from the heartbeat, including cancellation
            // raised during it, and the result is discarded. Cancellation is therefore acted on at
            // the next ensureActive, and one failing match does not stop the others.
            runCatching { session.sharedLiveHeartbeat(document.teamID, document.id) }
        }
    }
    suspend fun participants(teamID: String, gameID: String) = withContext(Dispatchers.IO) {
        session.matchParticipants(teamID, gameID)
    }
    /**
     * targetDeviceID defaults to null and confirmRisk to false; both go to prepareMatchControl
     * unchanged.
     */
    suspend fun prepareHandoff(
        expected: SharedMatchDocument,
        kind: MatchControl,
        targetDeviceID: String? = null,
        confirmRisk: Boolean = false
    ) = withContext(Dispatchers.IO) {
        session.prepareMatchControl(expected, kind, targetDeviceID, confirmRisk)
    }
    /**
     * Takes only the game id, while prepareHandoff takes the expected document.
     */
    suspend fun sendHandoff(gameID: String) = withContext(Dispatchers.IO) {
        session.sendMatchControl(gameID)
    }
    suspend fun devices(teamID: String) = withContext(Dispatchers.IO) { session.teamDevices(teamID) }
    suspend fun pairing(pairingID: String) = withContext(Dispatchers.IO) { session.pairing(pairingID) }
    suspend fun previewPairing(teamID: String, token: String) = withContext(Dispatchers.IO) {
        session.previewPairing(teamID, token)
    }
    suspend fun preparePairing(label: String) = withContext(Dispatchers.IO) { session.preparePairing(label) }
    /**
     * Approval takes a pairing preview together with its token, while acceptance below takes only
     * the offer.
     */
    suspend fun preparePairApproval(preview: DevicePairing, token: String, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.preparePairApproval(preview, token, confirmed) }
    suspend fun preparePairAcceptance(offer: DevicePairing, confirmed: Boolean) = withContext(Dispatchers.IO) {
        session.preparePairAcceptance(offer, confirmed)
    }
    /**
     * teamID is optional and is forwarded as null when omitted.
     */
    suspend fun preparePairCancellation(pairingID: String, teamID: String? = null) =
        withContext(Dispatchers.IO) { session.preparePairCancellation(pairingID, teamID) }
    suspend fun prepareDeviceRemoval(teamID: String, device: PairedTeamDevice, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.prepareDeviceRemoval(teamID, device, confirmed) }
    suspend fun recoveryStatus(teamID: String) = withContext(Dispatchers.IO) { session.recoveryStatus(teamID) }
    suspend fun previewRecovery(input: ManagementRecoveryInput) = withContext(Dispatchers.IO) {
        session.previewManagementRecovery(input)
    }
    suspend fun prepareRecoveryRotation(status: ManagementRecoveryStatus, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.prepareRecoveryRotation(status, confirmed) }
    /**
     * Takes both the raw recovery input and a status preview, plus the nickname to use.
     */
    suspend fun prepareManagementRecovery(
        input: ManagementRecoveryInput,
        preview: ManagementRecoveryStatus,
        nickname: String,
        confirmed: Boolean
    ) = withContext(Dispatchers.IO) {
        session.prepareManagementRecovery(input, preview, nickname, confirmed)
    }
    /**
     * The version is passed through so that the session can tie the confirmation to a particular
     * card.
     */
    suspend fun confirmRecoveryCardSaved(teamID: String, version: Long) = withContext(Dispatchers.IO) {
        session.confirmRecoveryCardSaved(teamID, version)
    }
    /**
     * Like archiveRejectedOperation, it is keyed by operation id and needs an explicit confirmed
     * flag.
     */
    suspend fun quarantineRejectedSecurity(operationID: String, confirmed: Boolean) =
        withContext(Dispatchers.IO) { session.quarantineRejectedSecurity(operationID, confirmed) }
}
