/*
 * Runs the app's shared-team pages against a TeamServiceStub: the audit log with paging and an
 * action filter, dissolving and restoring a team, and a dissolution refused after another device
 * has taken the team over. Each test first creates 猛虎队 directly through the view model's sharing
 * object, blocking on its suspending calls. It then drives the screens by text and test tags, and
 * ends with settle so that no request is still running when the activity closes.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.MemoryDirectoryStorage
import cc.soldera.core.MemoryVault
import cc.soldera.core.TeamDirectoryClient
import cc.soldera.core.TeamDirectorySession
import cc.soldera.core.TeamHttpTransport
import cc.soldera.core.TeamRole
import cc.soldera.core.prepareManagementRecovery
import cc.soldera.core.previewManagementRecovery
import cc.soldera.stubs.TeamServiceStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A shared team's dissolution, restoration and audit log, against the team-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AppTest() {
    private val service = TeamServiceStub()

    @Before fun pointAtService() { settings.edit().putString("teamServiceAddress", service.url).commit() }

    @After fun stopService() = service.stop()

    /** The app's device creates 猛虎队 on the service; returns its id. */
    private fun createTeam(sharing: AndroidTeamSharing): String = runBlocking {
        sharing.refresh()
        sharing.prepareCreate("猛虎队", "王教练")
        // The id comes back as teamID in the response; the refresh after it lists the new team
        // before the screens are opened.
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
        // Fifty invitations on top of the creation make 51 audit records, more than the first page
        // shows, so record 1 appears only after 加载更多.
        runBlocking { repeat(50) { model.sharing.prepareInvite(teamID, TeamRole.member); model.sharing.sendPending() } }
        openAudit()
        waitForText("记录编号 51")
        assertTrue(compose.onAllNodesWithText("记录编号 1").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("加载更多").performScrollTo().performClick()
        waitForText("记录编号 1")
        compose.onNodeWithText("操作类型：全部操作").performScrollTo().performClick()
        compose.onAllNodesWithText("创建球队").onLast().performClick()
        // With the filter set to the creation action only record 1 remains, so record 51 must
        // disappear.
        waitUntil(10_000) { compose.onAllNodesWithText("记录编号 51").fetchSemanticsNodes().isEmpty() }
        waitForText("记录编号 1")
        settle()
    }

    /** Types the team's name on the chosen team's 解散球队 page, lets [meanwhile] happen, and confirms twice. */
    private fun confirmDissolution(meanwhile: () -> Unit = {}) {
        click("选择")
        click(hasTestTag("sharing-dissolve"))
        click(hasTestTag("dissolve-team-name"))
        compose.onNodeWithTag("dissolve-team-name").performTextInput("猛虎队")
        // meanwhile runs after the name is typed and before either confirmation, so whatever it
        // changes reaches the service before the dissolve request.
        meanwhile()
        click("确认解散球队")
        click("确认")
    }

    @Test fun aDissolvedTeamLeavesTheListAndIsRestored() = start { model, _ ->
        createTeam(model.sharing)
        openSharing()
        confirmDissolution()
        waitForText("球队已解散", substring = true)
        click("返回")
        // The dissolved team has left the list once 猛虎队 no longer appears on any node.
        waitUntil(10_000) { compose.onAllNodesWithText("猛虎队").fetchSemanticsNodes().isEmpty() }
        click("已解散的球队")
        click("恢复球队档案")
        click("确认")
        waitForText("恢复回执已保存", substring = true)
        click("返回")
        waitForText("猛虎队")
        settle()
    }

    @Test fun aDissolveFromADeviceNoLongerInTheTeamShowsTheServiceRefusal() = start { model, _ ->
        createTeam(model.sharing)
        // The recovery card is read from the app's own directory state before the takeover.
        val card = ManagementRecoveryInput.parse(runBlocking { model.sharing.state() }.recoveryCards.single().text)
        openSharing()
        // Another device takes the team over with its recovery card; the app's device leaves it on the service.
        confirmDissolution {
            // A separate session with its own vault and in-memory storage recovers the team with
            // the card, which takes the app's device out of it, so the app's dissolve request is
            // refused.
            TeamDirectorySession(TeamDirectoryClient(TeamHttpTransport(service.url, MemoryVault(), true)), MemoryDirectoryStorage(), "乙机")
                .run { prepareManagementRecovery(card, previewManagementRecovery(card), "新管理员", true); sendPending() }
        }
        waitForText("球队暂不可用，或当前设备无权访问")
        settle()
    }
}
