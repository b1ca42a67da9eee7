/*
 * Tests pairing, the device list, the recovery card and lapsed credentials against a
 * TeamServiceStub. Its URL is written to settings before each test, and the stub is stopped after
 * each test. Separate devices are played by switching the app's data with device(...) between
 * starts, and each helper returns to the first device. sharedTeam creates a shared team, and
 * askForPairing has a second device copy a pairing link. previewLink opens that link on the
 * managing device as a VIEW intent, and pairSecondDevice completes both sides.
 */
package cc.soldera.scorekeeper

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cc.soldera.core.TeamRole
import cc.soldera.stubs.TeamServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing, the device list and the recovery card, between "devices" that are this app with its data swapped. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest : AppTest() {
    /**
     * JUnit builds a new test object for each test, so each test gets its own service.
     */
    private val team = TeamServiceStub()

    /**
     * commit stores the address before any start in the test reads it.
     */
    @Before fun pointAtStub() { settings.edit().putString("teamServiceAddress", team.url).commit() }
    @After fun stopStub() = team.stop()

    /** Opens [page] from the 球队 tab's shared-team page: 球队设备 of the chosen team, or a page for a device without one. */
    private fun security(page: String, then: (ScorekeeperViewModel, ActivityScenario<MainActivity>) -> Unit) = start { model, scenario ->
        openSharing()
        // The devices page belongs to a chosen team, so a team is selected first.
        if (page == "devices") click("选择")
        // getValue throws for any page name other than the three mapped ones.
        click(hasTestTag(mapOf("devices" to "sharing-devices", "newDevice" to "sharing-new-device", "recover" to "sharing-recover").getValue(page)))
        then(model, scenario)
        settle()
    }

    private fun sharedTeam(): String {
        var id = ""
        // Refreshes, prepares the team, sends the pending change, and refreshes again so the
        // directory includes the new team. single() requires exactly one team.
        start { model, _ -> id = runBlocking { model.sharing.run { refresh(); prepareCreate("海燕队", "老王"); sendPending(); refresh(); state() } }.directory!!.teams.single().id }
        return id
    }

    /** The new device asks for pairing and copies the link its QR dialog shows. */
    private fun askForPairing(cancel: Boolean = false): String {
        device("second")
        var link = ""
        security("newDevice") { _, scenario ->
            click("生成新设备配对请求")
            click("显示二维码／分享给原设备")
            click("复制配对链接")
            // The link is read from the primary clip that 复制配对链接 put on the clipboard.
            scenario.onActivity { link = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
            click("关闭")
            // After cancelling, the wait for the request button confirms the request was withdrawn
            // before the link is used.
            if (cancel) { click("取消本次配对"); waitForText("生成新设备配对请求") }
        }
        // Switches back, so the link is opened on the managing device.
        device("first")
        return link
    }

    /** The managing device opens the link as a system intent, resumes it and checks it for its team. */
    private fun previewLink(link: String, then: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))).use {
            click("继续核对")
            click("海燕队")
            click("核对新设备")
            then()
            settle()
        }

    private fun pairSecondDevice() {
        previewLink(askForPairing()) {
            // The managing device authorises the new device, and the new device must then confirm.
            click("授权这台新设备")
            waitForText("已授权，等待新设备确认完成。记分权保持原状。")
        }
        // The new device confirms the team and its identity to finish pairing.
        device("second")
        security("newDevice") { _, _ ->
            click("球队与身份正确，完成配对")
            waitForText("配对完成，原设备继续有效，可在球队设备中管理。")
        }
        device("first")
    }

    /**
     * One 移除此设备 button per listed device, used to count the devices.
     */
    private fun removeButtons() = compose.onAllNodesWithText("移除此设备").fetchSemanticsNodes().size

    @Test fun aSecondDevicePairsThroughItsLinkAndJoinsTheDeviceList() {
        sharedTeam()
        pairSecondDevice()
        // Two buttons mean both devices are listed, and one of them is marked as this device.
        security("devices") { _, _ -> waitUntil(patience) { removeButtons() == 2 }; compose.onNodeWithText("本机", substring = true).assertExists() }
    }

    @Test fun removingTheSecondDeviceDropsItFromTheList() {
        sharedTeam()
        pairSecondDevice()
        security("devices") { _, _ ->
            waitUntil(patience) { removeButtons() == 2 }
            click("移除此设备")
            click("确认")
            // Removing the second device must leave a single entry.
            waitUntil(patience) { removeButtons() == 1 }
        }
    }

    @Test fun aRotatedRecoveryCardMakesAFreshDeviceManageTheTeam() {
        val teamID = sharedTeam()
        var code = ""
        security("devices") { _, _ ->
            click("更换管理恢复卡")
            click("确认")
            waitForText("新卡替代旧卡", substring = true)
            click("显示恢复卡")
            waitForText("BMREC1.", substring = true)
            // Reads the full recovery code from the text of the node that shows it.
            code = compose.onNodeWithText("BMREC1.", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            click("我已保存恢复卡")
            // The replacement notice must disappear once saving the new card has been
            // acknowledged.
            waitUntil(patience) { compose.onAllNodesWithText("新卡替代旧卡", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        // A device with no data recovers the team with only the new code.
        device("fresh")
        security("recover") { model, _ ->
            waitForTag("recovery-code"); compose.onNodeWithTag("recovery-code").performTextInput(code)
            click("核对恢复的球队")
            waitForText("将恢复 海燕队"); compose.onNodeWithTag("recovery-nickname").performTextInput("小李")
            click("恢复管理权")
            waitForText("恢复后核对"); waitForText("海燕队")
            // The recovered device must hold the admin role for the shared team.
            assertEquals(TeamRole.admin, runBlocking { model.sharing.state() }.directory!!.teams.single { it.id == teamID }.role)
        }
    }

    @Test fun aDeviceWhoseCredentialLapsedReconnectsAsANewDevice() {
        sharedTeam()
        // The service's clock runs 91 days ahead of real time (86,400,000 ms per day), so the
        // device's stored credential is seen as lapsed.
        team.clock = { System.currentTimeMillis() + 91 * 86_400_000L }
        start { model, _ ->
            val lapsed = runBlocking { model.sharing.state() }.deviceID
            openSharing()
            click("重新接入")
            click("确认")
            // The 重新接入 prompt disappears once reconnecting is done.
            waitUntil(patience) { compose.onAllNodesWithText("重新接入").fetchSemanticsNodes().isEmpty() }
            settle()
            val state = runBlocking { model.sharing.state() }
            // After reconnecting, the device belongs to no teams and has a new ID.
            assertEquals(emptyList<String>(), state.directory!!.teams.map { it.name })
            assertTrue(state.deviceID != lapsed)
        }
    }

    @Test fun aCancelledPairingLinkShowsTheServicesMessage() {
        sharedTeam()
        // The link was cancelled on the new device before it was opened, so checking it shows the
        // service's message.
        previewLink(askForPairing(cancel = true)) { waitForText("邀请或操作已失效，请重新核对；本机操作已保留") }
    }
}
