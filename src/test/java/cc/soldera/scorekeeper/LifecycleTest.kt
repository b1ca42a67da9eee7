package cc.soldera.scorekeeper

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cc.soldera.core.TeamRole
import cc.soldera.stubs.TeamServiceStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A shared team's audit log, against the team-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AppTest() {
    private val service = TeamServiceStub()

    @Before fun pointAtService() { settings.edit().putString("teamServiceAddress", service.url).commit() }

    @After fun stopService() = service.stop()

    /** The app's device creates 猛虎队 on the service; returns its id. */
    private fun createTeam(sharing: AndroidTeamSharing): String = runBlocking {
        sharing.refresh()
        sharing.prepareCreate("猛虎队", "王教练")
        sharing.sendPending().response.getValue("teamID").jsonPrimitive.content.also { sharing.refresh() }
    }

    /** The chosen team's 球队操作记录, from the 球队 tab's shared-team page. */
    private fun openAudit() {
        openSharing()
        click("选择")
        click(hasTestTag("sharing-audit"))
    }

    @Test fun theAuditLogFiltersByActionAndPagesBack() = start { model, _ ->
        val teamID = createTeam(model.sharing)
        runBlocking { repeat(50) { model.sharing.prepareInvite(teamID, TeamRole.member); model.sharing.sendPending() } }
        openAudit()
        waitForText("记录编号 51")
        assertTrue(compose.onAllNodesWithText("记录编号 1").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("加载更多").performScrollTo().performClick()
        waitForText("记录编号 1")
        compose.onNodeWithText("操作类型：全部操作").performScrollTo().performClick()
        compose.onAllNodesWithText("创建球队").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("记录编号 51").fetchSemanticsNodes().isEmpty() }
        waitForText("记录编号 1")
    }
}
