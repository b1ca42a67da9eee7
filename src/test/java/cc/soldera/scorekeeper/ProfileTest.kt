package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.soldera.core.AppleBackupEnvelope
import cc.soldera.core.AppleRosterBackup
import cc.soldera.core.GameMode
import cc.soldera.stubs.LaunchScreenStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 我的 tab: settings, local data with device backup, iOS roster import and team archives. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val stub = LaunchScreenStub()

    @Before fun forgetEarlierApplications() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("launchScreenAddress", stub.url).commit()
    }

    @After fun stopStub() = stub.stop()

    /** Starts the app past its launch screen and hands over its model. */
    private fun start(then: (ScorekeeperViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_500)
        compose.mainClock.autoAdvance = true
        lateinit var model: ScorekeeperViewModel
        scenario.onActivity { model = ViewModelProvider(it)[ScorekeeperViewModel::class.java] }
        then(model)
    }

    private fun openProfile(page: String) {
        compose.onNodeWithTag("tab-我的").performClick()
        compose.onNodeWithTag("profile-$page").performClick()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun darkAppearanceChosenInSettingsIsKeptAfterARestart() {
        start { openProfile("settings"); compose.onNodeWithText("深色").performClick() }
        start { assertEquals("dark", it.appAppearance) }
    }

    @Test fun aDeviceBackupExportedAndRestoredOnAnEmptyDeviceBringsTheGameBack() {
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        // The system picker can't run here; the chosen document is a stream the resolver hands out.
        val file = Uri.parse("content://documents/device.bmdevice")
        val saved = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(file, saved)
        start { model ->
            runBlocking {
                val team = model.repository.createTeam("猎鹰", roster)
                model.rememberCurrentTeam(team.id)
                model.repository.createGame(team, "海鸥", roster, GameMode.standard, true)
                exportDeviceBackupToUri(model, context, file)
            }
        }
        check(context.deleteDatabase("soldera.db"))
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(saved.toByteArray()))
        start { model ->
            openProfile("data")
            waitForText("比赛记录 0 · 进行中 0")
            runBlocking { restoreDeviceBackupFromUri(model, context, file) }
            waitForText("比赛记录 1 · 进行中 1")
            assertEquals(model.teams.single().id, model.currentTeamID)
        }
    }

    @Test fun anIosRosterBackupIsImportedThroughTheModel() {
        lateinit var backup: ByteArray
        start { model ->
            runBlocking {
                val team = model.repository.createTeam("猎鹰", "张三,7\n李四,8")
                backup = AppleRosterBackup.encode(listOf(team), emptyList(), team.id, 0)
            }
        }
        check(context.deleteDatabase("soldera.db"))
        start { model ->
            openProfile("data")
            waitForText("本队 0 · 对手 0")
            compose.runOnUiThread { model.importRosters(AppleRosterBackup.decode(AppleBackupEnvelope.inspect(backup))) {} }
            waitForText("现役球员 2")
        }
    }

    @Test fun aTeamArchiveIsImportedAndListed() {
        // A sealed .bmteam with a manifest and no games, each line checksummed like the team service writes it.
        fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun line(kind: String, payload: String) = payload.toByteArray().let { """{"kind":"$kind","payload":"${Base64.getEncoder().encodeToString(it)}","checksum":"${hex(it)}"}""" }
        val manifest = line(
            "manifest",
            """{"format":"SoldeRa Team Archive","version":2,"recoveryEpoch":"${UUID.randomUUID()}","snapshot":"s1","games":[],""" +
                """"profile":{"id":"${UUID.randomUUID()}","name":"档案猎鹰","revision":1,"shortName":"猎鹰","city":"上海","players":[]}}""",
        )
        val archive = (manifest + "\n" + line("seal", "\"${hex((manifest + "\n").toByteArray())}\"") + "\n").toByteArray()
        start { model ->
            TeamArchiveRoomStore(context).use { store -> runBlocking { teamArchiveSave(store, store.stage(archive.inputStream())) } }
            openProfile("data")
            compose.onNodeWithTag("open-team-archives").performScrollTo().performClick()
            waitForText("档案猎鹰")
            compose.onNodeWithText("0 场有效比赛 / 共 0 条记录 · 本机只读").assertExists()
        }
    }
}
