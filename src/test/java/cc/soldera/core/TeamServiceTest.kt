package cc.soldera.core

import cc.soldera.stubs.TeamServiceStub
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The directory state goes through JSON on every save, as a stored one does. */
class MemoryDirectoryStorage : TeamDirectoryStorage {
    override val monitor = Any()
    private var saved = "{}"
    override fun load() = TeamDirectoryJson.format.decodeFromString(TeamDirectoryState.serializer(), saved)
    override fun save(state: TeamDirectoryState) { saved = TeamDirectoryJson.format.encodeToString(TeamDirectoryState.serializer(), state) }
}

class TeamServiceTest {
    private val stub = TeamServiceStub()

    @After fun stop() = stub.stop()

    private fun device(label: String): TeamDirectorySession {
        val token = TeamSecrets.random()
        val credentials = object : TeamCredentialProvider { override fun token() = token }
        return TeamDirectorySession(TeamDirectoryClient(TeamHttpTransport(stub.url, credentials, allowLoopbackHttp = true)), MemoryDirectoryStorage(), label)
    }

    private fun TeamDirectorySession.createTeam(): String {
        refresh()
        prepareCreate("猛虎队", "王教练")
        return sendPending().response.getValue("teamID").jsonPrimitive.content.also { refresh() }
    }

    /** [admin] invites with [role]; a new device redeems the invitation. */
    private fun join(admin: TeamDirectorySession, teamID: String, role: TeamRole): TeamDirectorySession {
        admin.prepareInvite(teamID, role)
        val token = admin.sendPending().request.body.getValue("token").jsonPrimitive.content
        return device("乙机").apply { refresh(); prepareJoin(token, "小李"); sendPending() }
    }

    @Test fun aDeviceEnrolsAndCreatesATeam() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val team = admin.refresh().teams.single()
        assertEquals(Triple(teamID, "猛虎队", TeamRole.admin), Triple(team.id, team.name, team.role))
        assertEquals(listOf(teamID to team.recoveryVersion), admin.snapshot().recoveryCards.map { it.teamID to it.version })
    }

    @Test fun aRedeemedInvitationAddsTheDeviceAmongTheMembers() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val scorer = join(admin, teamID, TeamRole.scorer)
        assertEquals(TeamRole.scorer, scorer.refresh().teams.single { it.id == teamID }.role)
        assertEquals(setOf("王教练" to TeamRole.admin, "小李" to TeamRole.scorer), admin.members(teamID).map { it.nickname to it.role }.toSet())
    }

    @Test fun aStaleBaseRevisionIsRefusedAndKeptForReview() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        val scorer = join(admin, teamID, TeamRole.scorer)
        val base = admin.roster(teamID).revision
        scorer.preparePlayer(teamID, scorer.roster(teamID).revision, SharedRosterPlayer.new("张三", "Zhang San", listOf("7")))
        scorer.sendPending()
        val operation = admin.prepareProfile(teamID, base, "猛虎队", "猛虎", "上海")
        val fault = assertThrows(TeamServiceFault::class.java) { admin.sendPending() }
        assertEquals(409 to "revision_conflict", fault.status to fault.code)
        assertEquals(DirectoryFailure(operation, 409, "revision_conflict"), admin.snapshot().lastFailure)
        admin.keepRejectedAsDraft(operation)
        assertNull(admin.snapshot().pending)
        assertEquals(listOf(operation), admin.snapshot().reviewedRequests.map { it.request.id })
        assertEquals(listOf("张三"), admin.roster(teamID, force = true).players.map { it.chineseName })
    }

    @Test fun aFixedInvitationLinkParsesBackAndJoins() {
        val admin = device("甲机")
        val teamID = admin.createTeam()
        admin.prepareFixedInvite(teamID)
        admin.sendPending()
        val fixed = admin.snapshot().fixedInvitations.getValue(teamID)
        val link = IncomingTeamLink.parse(fixed.url)
        assertEquals(IncomingTeamLinkKind.join to fixed.token, link.kind to link.token)
        fixed.qr()
        val member = device("丙机")
        member.refresh()
        assertEquals("猛虎队", member.invitationPreview(link.url).teamName)
        member.prepareJoin(link.token, "小王")
        member.sendPending()
        assertEquals(TeamRole.member, member.refresh().teams.single().role)
    }
}
