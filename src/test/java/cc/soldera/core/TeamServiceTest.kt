/*
 * Drives TeamDirectorySession against a TeamServiceStub over a real HTTP transport, covering
 * enrolment, team creation, invitations, revision conflicts, recovery cards, dissolution,
 * credential rotation and reconnecting, service-recovery review and final archives. Each device is
 * a session built from a MemoryVault holding its credentials and a MemoryDirectoryStorage holding
 * its directory state. The session's reconnect hook goes through TeamDeviceReconnector with that
 * same vault and storage. Most operations follow one order: refresh to load the directory, a
 * prepare call that records one pending request, then sendPending to perform it, and refresh again
 * to see the result.
 */
package cc.soldera.core

import cc.soldera.stubs.TeamServiceStub
import java.util.UUID
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The directory state goes through JSON on every save, as a stored one does. */
class MemoryDirectoryStorage : TeamDirectoryStorage {
    /**
     * A lock object handed out as the storage's monitor; the storage itself never synchronizes on
     * it.
     */
    override val monitor = Any()
    /**
     * Holds the last saved state as JSON text, starting as an empty object.
     */
    private var saved = "{}"
    override fun load() = TeamDirectoryJson.format.decodeFromString(TeamDirectoryState.serializer(), saved)
    /**
     * Encoding on save and decoding on load mean each load builds a new object, so only what
     * serializes survives a round trip.
     */
    override fun save(state: TeamDirectoryState) { saved = TeamDirectoryJson.format.encodeToString(TeamDirectoryState.serializer(), state) }
}

/** One device's credentials, rotated and replaced in place. */
class MemoryVault : TeamCredentialProvider, RotatingTeamCredentials, ReconnectingTeamCredentials {
    override val monitor = Any()
    /**
     * Public and writable so a test can swap in an unknown token and make the service answer 401.
     */
    var current = TeamSecrets.random()
    /**
     * One pending slot serves both rotation and reconnect, since pendingRotation and
     * pendingReconnect both return it.
     */
    private var next: TeamCredentialRotation? = null
    override fun token() = current
    override fun currentToken() = current
    override fun stableEncryptionSecret() = ByteArray(32)
    override fun pendingRotation() = next
    /**
     * Returns the pending rotation if there is one, so a repeated begin reuses the same id and
     * token; otherwise it creates and stores a new one.
     */
    override fun beginRotation() = next ?: TeamCredentialRotation(UUID.randomUUID().toString(), TeamSecrets.random()).also { next = it }
    override fun finishRotation(rotation: TeamCredentialRotation) { current = rotation.token; next = null }
    override fun pendingReconnect() = next
    override fun beginReconnect() = beginRotation()
    /**
     * Activation switches the token but leaves the candidate pending until finishReconnect clears
     * it.
     */
    override fun activateReconnect(candidate: TeamCredentialRotation) { current = candidate.token }
    override fun finishReconnect(candidate: TeamCredentialRotation) { next = null }
}

class TeamServiceTest {
    private val stub = TeamServiceStub()

    @After fun stop() = stub.stop()

    private fun transport(credentials: TeamCredentialProvider) = TeamHttpTransport(stub.url, credentials, allowLoopbackHttp = true)
    /**
     * The provider returns a fixed token; a null one fails with a NullPointerException only when
     * the transport first asks for it.
     */
    private fun transportFor(token: String?) = transport(object : TeamCredentialProvider { override fun token() = token!! })

    /**
     * Each device gets its own vault and storage unless they are passed in; the reconnect hook
     * builds a new TeamDeviceReconnector on every call, sharing both with the session.
     */
    private fun device(label: String, vault: MemoryVault = MemoryVault(), storage: TeamDirectoryStorage = MemoryDirectoryStorage()) =
        TeamDirectorySession(TeamDirectoryClient(transport(vault)), storage, label, reconnectDevice = { confirmed ->
            TeamDeviceReconnector(vault, storage, ::transportFor, label).reconnect(confirmed)
        })

    private fun TeamDirectorySession.createTeam(): String {
        refresh()
        prepareCreate("猛虎队", "王教练")
        // The new team's id comes back as teamID in the response; refreshing afterwards loads the
        // team into the directory before the caller uses it.
        return sendPending().response.getValue("teamID").jsonPrimitive.content.also { refresh() }
    }

    /** [admin] invites a scorer; a new device redeems the invitation. */
    private fun join(admin: TeamDirectorySession, teamID: String): TeamDirectorySession {
        admin.prepareInvite(teamID, TeamRole.scorer)
        // The invitation token is read from the sent request's body, not from the response.
        val token = admin.sendPending().request.body.getValue("token").jsonPrimitive.content
        // The joining device refreshes before prepareJoin, as every fresh session here does before
        // preparing a request.
        return device("乙机").apply { refresh(); prepareJoin(token, "小李"); sendPending() }
    }

    @Test fun aDeviceEnrolsAndCreatesATeamFromALocalOne() {
        val admin = device("甲机").apply { refresh() }
        val local = Team(UUID.randomUUID().toString(), "猛虎队", listOf(Player(UUID.randomUUID().toString(), "张三", "7")))
        admin.prepareCreate(local, "王教练")
        val teamID = admin.sendPending().response.getValue("teamID").jsonPrimitive.content
        val team = admin.refresh().teams.single()
        assertEquals(Triple(teamID, "猛虎队", TeamRole.admin), Triple(team.id, team.name, team.role))
        // Creating from a local team binds the local id to the cloud id, copies the roster with
        // each local player id as sourceID, and issues a recovery card at the team's
        // recoveryVersion.
        assertEquals(listOf(local.id to teamID), admin.snapshot().bindings.map { it.localTeamID to it.cloudTeamID })
        assertEquals(listOf(local.players[0].id to "张三"), admin.roster(teamID).players.map { it.sourceID to it.chineseName })
        assertEquals(listOf(teamID to team.recoveryVersion), admin.snapshot().recoveryCards.map { it.teamID to it.version })
    }

    @Test fun aRedeemedInvitationAddsTheDeviceAmongTheMembers() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val scorer = join(admin, teamID)
        assertEquals(TeamRole.scorer, scorer.refresh().teams.single { it.id == teamID }.role)
        assertEquals(setOf("王教练" to TeamRole.admin, "小李" to TeamRole.scorer), admin.members(teamID).map { it.nickname to it.role }.toSet())
    }

    @Test fun aStaleBaseRevisionIsRefusedAndKeptForReview() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val scorer = join(admin, teamID)
        // The admin's revision is read before the scorer adds a player, so by the time the profile
        // change is sent it is one edit behind.
        val base = admin.roster(teamID).revision
        scorer.preparePlayer(teamID, scorer.roster(teamID).revision, SharedRosterPlayer.new("张三", "Zhang San", listOf("7")))
        scorer.sendPending()
        val operation = admin.prepareProfile(teamID, base, "猛虎队", "猛虎", "上海")
        val fault = assertThrows(TeamServiceFault::class.java) { admin.sendPending() }
        assertEquals(409 to "revision_conflict", fault.status to fault.code)
        // Besides throwing, the session records the refused operation with its status and code as
        // lastFailure.
        assertEquals(DirectoryFailure(operation, 409, "revision_conflict"), admin.snapshot().lastFailure)
        // Keeping the rejection as a draft clears the pending request and files it among
        // reviewedRequests.
        admin.keepRejectedAsDraft(operation)
        assertNull(admin.snapshot().pending)
        assertEquals(listOf(operation), admin.snapshot().reviewedRequests.map { it.request.id })
        // The forced read still shows the scorer's player, so the refused profile change undid
        // nothing.
        assertEquals(listOf("张三"), admin.roster(teamID, force = true).players.map { it.chineseName })
    }

    @Test fun aFixedInvitationLinkParsesBackAndJoins() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        admin.prepareFixedInvite(teamID)
        admin.sendPending()
        val fixed = admin.snapshot().fixedInvitations.getValue(teamID)
        // The fixed invitation's URL parses back to a join link carrying the same token; qr() only
        // has to succeed.
        val link = IncomingTeamLink.parse(fixed.url)
        assertEquals(IncomingTeamLinkKind.join to fixed.token, link.kind to link.token)
        fixed.qr()
        val member = device("丙机")
        member.refresh()
        // The preview works before joining and shows the team's name.
        assertEquals("猛虎队", member.invitationPreview(link.url).teamName)
        member.prepareJoin(link.token, "小王")
        member.sendPending()
        assertEquals(TeamRole.member, member.refresh().teams.single().role)
    }

    @Test fun aManagementCardRecoversTheTeamOnAnotherDevice() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val card = admin.snapshot().recoveryCards.single()
        // Confirming the card's version as saved sets confirmedSaved on it.
        admin.confirmRecoveryCardSaved(teamID, card.version)
        assertTrue(admin.snapshot().recoveryCards.single().confirmedSaved)
        val other = device("丁机").apply { refresh() }
        val input = ManagementRecoveryInput.parse(card.text)
        val status = other.previewManagementRecovery(input)
        other.prepareManagementRecovery(input, status, "新管理员", confirmed = true)
        other.sendPending()
        assertEquals(TeamRole.admin, other.refresh().teams.single().role)
        // Recovery issues a new card one version above the one previewed, and the old admin device
        // is no longer in the team.
        assertEquals(listOf(status.version + 1), other.snapshot().recoveryCards.map { it.version })
        assertEquals(emptyList<RemoteTeam>(), admin.refresh().teams)
    }

    @Test fun aDissolvedTeamIsRestoredAndBothStepsAreAudited() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        admin.prepareTeamDissolution(admin.roster(teamID), "猛虎队", confirmed = true)
        admin.sendPending()
        assertEquals(emptyList<RemoteTeam>(), admin.refresh().teams)
        admin.prepareTeamRestoration(admin.dissolvedTeams().single(), confirmed = true)
        admin.sendPending()
        assertEquals(listOf(teamID), admin.refresh().teams.map { it.id })
        // The audit lists events newest first: restoration, dissolution, creation.
        assertEquals(listOf("恢复球队档案", "解散球队", "创建球队"), admin.audit(teamID).events.map { teamAuditTitle(it.action) })
    }

    @Test fun aRotatedCredentialKeepsTheDeviceAndAnExpiredOneIsReplacedByReconnecting() {
        val vault = MemoryVault()
        val admin = device("甲机", vault)
        val teamID = admin.createTeam()
        val deviceID = requireNotNull(admin.snapshot().deviceID)
        val old = vault.current
        // Rotation goes through a transport built from the vault's current token and replaces that
        // token; the device id stays, so the team is still listed.
        TeamCredentialRotator(vault, ::transportFor).rotate(deviceID)
        assertTrue(vault.current != old)
        assertEquals(listOf(teamID), admin.refresh().teams.map { it.id })
        // An unknown token makes the next refresh fail with 401; the session then marks the
        // credential expired and drops its cached directory.
        vault.current = TeamSecrets.random()
        assertEquals(401, assertThrows(TeamServiceFault::class.java) { admin.refresh() }.status)
        assertTrue(admin.snapshot().credentialExpired)
        assertNull(admin.snapshot().directory)
        // Reconnecting enrols a new device, so the id differs and the new device belongs to no
        // team.
        val replaced = admin.reconnect(confirmed = true)
        assertTrue(replaced != deviceID && !admin.snapshot().credentialExpired)
        assertEquals(emptyList<RemoteTeam>(), admin.refresh().teams)
    }

    @Test fun aServiceRecoveryIsReviewedBeforeAnythingIsSentAgain() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        // Once the stub starts a recovery epoch, a refresh flags the session for review, and
        // preparing an invite throws until reconcileAfterRecovery is confirmed, which brings the
        // team's profile back.
        stub.beginRecoveryEpoch()
        admin.refresh()
        assertTrue(admin.snapshot().requiresRecoveryReview)
        assertThrows(IllegalStateException::class.java) { admin.prepareInvite(teamID, TeamRole.member) }
        admin.reconcileAfterRecovery(confirmed = true)
        assertEquals(listOf(teamID), admin.snapshot().profiles.keys.toList())
        admin.prepareInvite(teamID, TeamRole.member)
        admin.sendPending()
    }

    @Test fun aFinalArchiveIsSharedAndWatchedThroughTheLinksTheAppMakes() {
        val admin = device("甲机").apply { refresh() }
        fun team(name: String) = Team(UUID.randomUUID().toString(), name, (1..9).map { Player(UUID.randomUUID().toString(), "$name$it", "$it") })
        val local = team("猛虎队")
        admin.prepareCreate(local, "王教练")
        val teamID = admin.sendPending().response.getValue("teamID").jsonPrimitive.content.also { admin.refresh() }
        // The n-th command is stamped at createdAt plus one second per journal entry it will make,
        // so the timestamps rise steadily from a fixed creation time.
        val game = listOf(Command("pitch", PitchAction.ball), Command("finish", text = "scorerDecision"))
            .fold(MatchFactory.create(UUID.randomUUID().toString(), local, team("客队"), Rules(), local.id).apply { createdAt = 1_700_000_000_000 }) { g, c ->
                MatchEngine.apply(g, c.copy(at = g.createdAt + 1_000L * (g.journal.size + 1)))
            }
        val staged = admin.stageFinalArchive(AppleNativePitchExport.encodeStandardHistory(game), game.id, teamID, confirmed = true)
        // Nothing has been archived for this game yet, so the preview reports status new.
        assertEquals("new", admin.previewFinalArchive(staged.key).getValue("status").jsonPrimitive.content)
        val document = admin.sendFinalArchive(staged.key).document
        assertEquals(listOf(document.id), admin.matches(teamID).map { it.id })
        // watchViewQr only has to succeed, here on the document's watch URL and below on the watch
        // link built once the ticket is sent.
        watchViewQr(document.watchURL)
        admin.prepareWatchTicket(document)
        admin.sendWatching(document.id)
        watchViewQr(requireNotNull(admin.snapshot().watchLinks.getValue(document.id).url(admin.match(teamID, document.id))))
    }
}
