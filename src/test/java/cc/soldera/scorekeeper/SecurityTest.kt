package cc.soldera.scorekeeper

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cc.soldera.core.TeamRole
import cc.soldera.stubs.TeamServiceStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing, the device list and the recovery card, between "devices" that are this app with its data swapped. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest : AppTest() {
    private val team = TeamServiceStub()
    private var current = "first"

    @Before fun pointAtStub() { settings.edit().putString("teamServiceAddress", team.url).commit() }
    @After fun stopStub() = team.stop()

    /** Sets this device's data aside and goes on as [name]: its data kept earlier, or a fresh install. */
    private fun device(name: String) {
        val kept = File(context.cacheDir, "devices")
        File(kept, current).run { deleteRecursively(); context.noBackupFilesDir.copyRecursively(this) }
        context.noBackupFilesDir.deleteRecursively()
        File(kept, name).takeIf { it.exists() }?.copyRecursively(context.noBackupFilesDir)
        context.databaseList().forEach { context.deleteDatabase(it) }
        context.filesDir.deleteRecursively()
        val addresses = listOf("launchScreenAddress", "teamServiceAddress").associateWith { settings.getString(it, null) }
        settings.edit().clear().apply { addresses.forEach { (key, value) -> putString(key, value) } }.commit()
        current = name
    }

    /** Opens [page] from the 球队 tab's shared-team page: 球队设备 of the chosen team, or a page for a device without one. */
    private fun security(page: String, teamID: String = "", then: (ScorekeeperViewModel, ActivityScenario<MainActivity>) -> Unit) = start { model, scenario ->
        openSharing()
        if (teamID.isNotEmpty()) click("选择")
        click(hasTestTag(mapOf("devices" to "sharing-devices", "newDevice" to "sharing-new-device", "recover" to "sharing-recover").getValue(page)))
        then(model, scenario)
    }

    private fun sharedTeam(): String {
        var id = ""
        start { model, _ -> id = runBlocking { model.sharing.run { refresh(); prepareCreate("海燕队", "老王"); sendPending(); refresh(); state() } }.directory!!.teams.single().id }
        return id
    }

    /** The new device asks for pairing and copies the link its QR dialog shows. */
    private fun askForPairing(cancel: Boolean = false): String {
        device("second")
        var link = ""
        security("newDevice") { _, scenario ->
            waitForText("生成新设备配对请求"); compose.onNodeWithText("生成新设备配对请求").performClick()
            waitForText("显示二维码／分享给原设备"); compose.onNodeWithText("显示二维码／分享给原设备").performClick()
            compose.onNodeWithText("复制配对链接").performClick()
            scenario.onActivity { link = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
            compose.onNodeWithText("关闭").performClick()
            if (cancel) { compose.onNodeWithText("取消本次配对").performClick(); compose.waitUntil(10_000) { compose.onAllNodesWithText("取消本次配对").fetchSemanticsNodes().isEmpty() } }
        }
        device("first")
        return link
    }

    /** The managing device opens the link as a system intent, resumes it and checks it for its team. */
    private fun previewLink(link: String, then: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))).use {
            compose.onNodeWithText("继续核对").performClick()
            waitForText("海燕队"); compose.onNodeWithText("海燕队").performClick()
            compose.onNodeWithText("核对新设备").performClick()
            then()
        }

    private fun pairSecondDevice(teamID: String) {
        previewLink(askForPairing()) {
            waitForText("授权这台新设备"); compose.onNodeWithText("授权这台新设备").performClick()
            waitForText("已授权，等待新设备确认完成。记分权保持原状。")
        }
        device("second")
        security("newDevice") { _, _ ->
            waitForText("球队与身份正确，完成配对"); compose.onNodeWithText("球队与身份正确，完成配对").performClick()
            waitForText("配对完成，原设备继续有效，可在球队设备中管理。")
        }
        device("first")
    }

    /** Waits for the screen's running call to end (its refresh action is enabled again). */
    private fun idle() = compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("refresh-team-security").assertIsEnabled() }.isSuccess }

    private fun removeButtons() = compose.onAllNodesWithText("移除此设备").fetchSemanticsNodes().size

    @Test fun aSecondDevicePairsThroughItsLinkAndJoinsTheDeviceList() {
        val teamID = sharedTeam()
        pairSecondDevice(teamID)
        security("devices", teamID) { _, _ -> compose.waitUntil(10_000) { removeButtons() == 2 }; compose.onNodeWithText("本机", substring = true).assertExists() }
    }

    @Test fun removingTheSecondDeviceDropsItFromTheList() {
        val teamID = sharedTeam()
        pairSecondDevice(teamID)
        security("devices", teamID) { _, _ ->
            compose.waitUntil(10_000) { removeButtons() == 2 }; idle()
            compose.onAllNodesWithText("移除此设备")[1].performScrollTo().performClick()
            compose.onNodeWithText("确认").performClick()
            idle()
            compose.onNodeWithTag("refresh-team-security").performClick()
            compose.waitUntil(10_000) { removeButtons() == 1 }
        }
    }

    @Test fun aRotatedRecoveryCardMakesAFreshDeviceManageTheTeam() {
        val teamID = sharedTeam()
        var code = ""
        security("devices", teamID) { model, _ ->
            waitForText("更换管理恢复卡"); idle(); compose.onNodeWithText("更换管理恢复卡").performScrollTo().performClick()
            waitForText("确认"); compose.onNodeWithText("确认").performClick()
            waitForText("新卡替代旧卡", substring = true)
            code = runBlocking { model.sharing.state() }.recoveryCards.single().also { assertEquals(2L, it.version) }.code
        }
        device("fresh")
        security("recover") { model, _ ->
            waitForTag("recovery-code"); compose.onNodeWithTag("recovery-code").performTextInput(code)
            compose.onNodeWithText("核对恢复的球队").performScrollTo().performClick()
            waitForText("将恢复 海燕队"); compose.onNodeWithTag("recovery-nickname").performTextInput("小李")
            compose.onNodeWithText("恢复管理权").performScrollTo().performClick()
            waitForText("恢复后核对"); waitForText("海燕队")
            assertEquals(TeamRole.admin, runBlocking { model.sharing.state() }.directory!!.teams.single { it.id == teamID }.role)
        }
    }

    @Test fun aCancelledPairingLinkShowsTheServicesMessage() {
        sharedTeam()
        previewLink(askForPairing(cancel = true)) { waitForText("邀请或操作已失效，请重新核对；本机操作已保留") }
    }
}
