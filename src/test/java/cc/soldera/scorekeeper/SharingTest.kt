/*
 * Drives team sharing across two simulated devices against a TeamServiceStub whose URL is stored
 * in settings before each test. publish creates 猎鹰 on the first device, publishes it and returns
 * the invitation link. Later steps switch devices with AppTest's device and either start the app
 * or open that link as a VIEW intent on MainActivity. Assertions read what the shared-team pages
 * show after each step.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cc.soldera.stubs.TeamServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team sharing against the team-service stand-in: publish, invite and join, roles, revoke, leave. */
@RunWith(RobolectricTestRunner::class)
class SharingTest : AppTest() {
    private val service = TeamServiceStub()

    @Before fun pointAtStub() { settings.edit().putString("teamServiceAddress", service.url).commit() }

    @After fun stopService() = service.stop()

    /**
     * Finds an editable field by the text it shows, such as 你的称呼, and types into it.
     */
    private fun type(field: String, value: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(value)

    /** Publishes a local team with nine players and returns its fixed invitation link. */
    private fun publish(): String {
        // Set inside start and returned after it, because the link is only read from the UI within
        // the launched block.
        var link = ""
        start { model, _ ->
            runBlocking { model.repository.createTeam("猎鹰", "张三,7\n李四,8\n" + (1..7).joinToString("\n") { "球员$it,${it + 10}" }) }
            openSharing()
            click("新建共享球队")
            click("猎鹰")
            type("你的称呼", "王教练")
            click(hasTestTag("sharing-save"))
            click("完成")
            // Both named players appearing confirms that the published team carries its roster.
            waitForText("张三", substring = true)
            waitForText("李四", substring = true)
            click("获取球队邀请链接")
            link = shownLink()
            settle()
        }
        return link
    }

    /** The join link the invitation dialog shows, once it's closed. */
    private fun shownLink(): String {
        waitForText("https://teamlink.example/join#", substring = true)
        // The link's full text is read while the dialog is open and kept as the result; 完成 then
        // closes the dialog.
        return compose.onNodeWithText("https://teamlink.example/join#", substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].single().text.also { click("完成") }
    }

    /** Opens [link] as a VIEW intent on this device and goes on with 继续核对 to the join page's preview. */
    private fun openLink(link: String, then: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity::class.java)).use {
            // With autoAdvance off, the clock moves exactly 2_500 ms after launch before 继续核对 is
            // looked for; autoAdvance is then restored so later waits run normally.
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(2_500)
            compose.mainClock.autoAdvance = true
            click("继续核对")
            click("查询邀请")
            then()
        }

    @Test fun aPublishedLocalTeamIsSharedWithItsPlayers() {
        publish()
        start { _, _ ->
            openSharing()
            click("选择")
            waitForText("张三", substring = true)
            waitForText("王教练 · 管理员", substring = true)
        }
    }

    /** A second device joins, becomes 记录员, sets up a game from 共享名单 with no team of its own, and leaves. */
    @Test fun aSecondDeviceJoinsThroughTheLinkTakesARoleSetsUpAGameAndLeaves() {
        val link = publish()
        device("second")
        openLink(link) {
            waitForText("球队：猎鹰", substring = true)
            type("你的称呼", "小李")
            click(hasTestTag("sharing-save"))
            // 查询邀请 disappearing shows that the join went through and the join page closed.
            waitUntil(10_000) { compose.onAllNodesWithText("查询邀请").fetchSemanticsNodes().isEmpty() }
            settle()
        }
        device("first")
        start { _, _ ->
            openSharing()
            click("选择")
            // Back on the first device, the new member shows as 成员 and is promoted to 记录员.
            waitForText("小李 · 成员", substring = true)
            click("记录员")
            click("确认")
            waitForText("小李 · 记录员", substring = true)
            settle()
        }
        device("second")
        start { model, _ ->
            click(hasTestTag("new-game"))
            waitForText("共享名单")
            click("猎鹰")
            compose.onNodeWithTag("opponent-name").performScrollTo().performTextInput("海鸥")
            compose.onNodeWithTag("opponent-sample-roster").performScrollTo().performClick()
            click(hasTestTag("setup-continue"))
            click(hasTestTag("lineup-confirm"))
            click(hasTestTag("start-game"))
            waitForTag("workbench")
            // The away team's id equals the shared roster origin's team id, so the game was set up
            // from 共享名单 and not from a local team.
            assertEquals(model.openedGame!!.away.id, model.openedGame!!.sharedRosterOrigin!!.teamID)
        }
        start { _, _ ->
            openSharing()
            click("选择")
            waitForText("张三", substring = true)
            click("退出球队")
            click("确认")
            // After 退出球队 is confirmed, the team name must vanish from the sharing page.
            waitUntil(10_000) { compose.onAllNodesWithText("猎鹰").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun aRecorderInvitationMakesTheJoiningDeviceARecorder() {
        publish()
        var link = ""
        start { _, _ ->
            openSharing()
            click("选择")
            // This link comes from the scorer invitation rather than from publish, and the join
            // page must state the 记录员 role.
            click(hasTestTag("sharing-invite-scorer"))
            link = shownLink()
            settle()
        }
        device("second")
        openLink(link) {
            waitForText("加入角色：记录员", substring = true)
            type("你的称呼", "小李")
            click(hasTestTag("sharing-save"))
            waitUntil { compose.onAllNodesWithText("查询邀请").fetchSemanticsNodes().isEmpty() }
            openSharing()
            waitForText("记录员 · 编号", substring = true)
        }
    }

    @Test fun aRevokedInvitationIsRefusedByTheService() {
        val link = publish()
        start { _, _ ->
            openSharing()
            click("选择")
            click(hasTestTag("sharing-revoke"))
            click("确认")
            // The revoke has landed once no 撤销邀请 text remains.
            waitUntil(10_000) { compose.onAllNodesWithText("撤销邀请", substring = true).fetchSemanticsNodes().isEmpty() }
            settle()
        }
        device("second")
        // The revoked link still opens, but querying it yields the unavailable message.
        openLink(link) { waitForText("球队暂不可用，或当前设备无权访问") }
    }
}
