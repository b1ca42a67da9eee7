/*
 * Exercises the 我的 tab's settings, device backup, iOS roster import and team archive pages. Data
 * is seeded through the model's repository, and soldera.db is deleted between launches so the next
 * start begins with no data. Counts on the data page show whether that data came back. The system
 * document picker is replaced by streams registered on Robolectric's shadow content resolver under
 * fixed content URIs. An export writes into a ByteArrayOutputStream, and a restore reads those
 * same bytes back.
 */
package cc.soldera.scorekeeper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cc.soldera.core.AppleBackupEnvelope
import cc.soldera.core.AppleRosterBackup
import cc.soldera.core.GameMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 我的 tab: settings, local data with device backup, iOS roster import and team archives. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    /**
     * The profile-<page> rows live on the 我的 tab, so that tab is selected first.
     */
    private fun openProfile(page: String) {
        compose.onNodeWithTag("tab-我的").performClick()
        compose.onNodeWithTag("profile-$page").performClick()
    }

    @Test fun darkAppearanceChosenInSettingsIsKeptAfterARestart() {
        start { _, _ -> openProfile("settings"); compose.onNodeWithText("深色").performClick() }
        // The second start reads appAppearance from a newly launched model, so the value is dark
        // only if the choice was persisted.
        start { model, _ -> assertEquals("dark", model.appAppearance) }
    }

    @Test fun aDeviceBackupExportedAndRestoredOnAnEmptyDeviceBringsTheGameBack() {
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        // The system picker can't run here; the chosen document is a stream the resolver hands out.
        val file = Uri.parse("content://documents/device.bmdevice")
        val saved = ByteArrayOutputStream()
        // Registered before the export, so exportDeviceBackupToUri's write to this URI lands in
        // saved.
        shadowOf(context.contentResolver).registerOutputStream(file, saved)
        start { model, _ ->
            runBlocking {
                val team = model.repository.createTeam("猎鹰", roster)
                // Marking the team as current lets the restore be checked for bringing back the
                // current team too.
                model.rememberCurrentTeam(team.id)
                model.repository.createGame(team, "海鸥", roster, GameMode.standard, true)
                exportDeviceBackupToUri(model, context, file)
            }
        }
        // check fails the test unless the database existed to delete, so the next start begins
        // with no data.
        check(context.deleteDatabase("soldera.db"))
        // The exported bytes become the input stream that the restore reads from the same URI.
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(saved.toByteArray()))
        start { model, _ ->
            openProfile("data")
            // Zero games before the restore shows that the deletion took effect.
            waitForText("比赛记录 0 · 进行中 0")
            runBlocking { restoreDeviceBackupFromUri(model, context, file) }
            // One game, still in progress because no finish command was ever sent.
            waitForText("比赛记录 1 · 进行中 1")
            // After the restore, the single restored team must again be the current team.
            assertEquals(model.teams.single().id, model.currentTeamID)
        }
    }

    @Test fun anIosRosterBackupIsImportedThroughTheModel() {
        lateinit var backup: ByteArray
        start { model, _ ->
            runBlocking {
                val team = model.repository.createTeam("猎鹰", "张三,7\n李四,8")
                // Encoded while the team still exists; the database is then dropped so the import
                // starts from nothing.
                backup = AppleRosterBackup.encode(listOf(team), emptyList(), team.id, 0)
            }
        }
        check(context.deleteDatabase("soldera.db"))
        start { model, _ ->
            openProfile("data")
            waitForText("本队 0 · 对手 0")
            // importRosters is called on the UI thread. The raw bytes go through
            // AppleBackupEnvelope.inspect first, and the result is decoded into rosters.
            compose.runOnUiThread { model.importRosters(AppleRosterBackup.decode(AppleBackupEnvelope.inspect(backup))) {} }
            // Two active players, one for each line of the encoded roster.
            waitForText("现役球员 2")
        }
    }

    @Test fun aTeamArchiveIsImportedAndListed() {
        // A sealed .bmteam with a manifest and no games, each line checksummed like the team service writes it.
        fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Each line is a JSON object holding the kind, the payload in Base64, and the lowercase
        // hex SHA-256 of the raw payload bytes.
        fun line(kind: String, payload: String) = payload.toByteArray().let { """{"kind":"$kind","payload":"${Base64.getEncoder().encodeToString(it)}","checksum":"${hex(it)}"}""" }
        val manifest = line(
            "manifest",
            """{"format":"SoldeRa Team Archive","version":2,"recoveryEpoch":"${UUID.randomUUID()}","snapshot":"s1","games":[],""" +
                """"profile":{"id":"${UUID.randomUUID()}","name":"档案猎鹰","revision":1,"shortName":"猎鹰","city":"上海","players":[]}}""",
        )
        // The seal's payload is the quoted hash of the manifest line including its newline. The
        // archive ends with a newline after the seal.
        val archive = (manifest + "\n" + line("seal", "\"${hex((manifest + "\n").toByteArray())}\"") + "\n").toByteArray()
        start { _, scenario ->
            TeamArchiveRoomStore(context).use { store -> runBlocking { teamArchiveSave(store, store.stage(archive.inputStream())) } }
            openProfile("data")
            compose.onNodeWithTag("open-team-archives").performScrollTo().performClick()
            waitForText("档案猎鹰")
            // The listed archive has no games and is marked read-only on this device.
            compose.onNodeWithText("0 场有效比赛 / 共 0 条记录 · 本机只读").assertExists()
            // Export: the system's document picker answers with a stream the resolver hands out.
            val file = Uri.parse("content://documents/team.bmteam")
            val saved = ByteArrayOutputStream()
            shadowOf(context.contentResolver).registerOutputStream(file, saved)
            compose.onNodeWithText("档案猎鹰").performClick()
            waitForTag("export-team-archive")
            compose.onNodeWithTag("export-team-archive").performClick()
            // No picker runs under Robolectric, so the activity's pending request is answered with
            // RESULT_OK and the registered URI.
            scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file)) } }
            waitForText("已保存原始 .bmteam 文件", substring = true)
            // The exported file must be byte-for-byte the archive that was imported.
            assertArrayEquals(archive, saved.toByteArray())
        }
    }
}
