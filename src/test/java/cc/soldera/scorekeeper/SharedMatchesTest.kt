/*
 * Exercises the shared-match screens against a TeamServiceStub whose URL is stored in settings
 * before each test and which is stopped afterwards. The helpers build state in layers. iosGame
 * makes a finished game by folding two commands through MatchEngine and imports it as an Apple
 * backup. sharedTeamWithIosGame then publishes the local team and reads back its team id, and
 * sharedGame stages, previews and sends that game's final archive. Tests drive the UI from
 * openMatches and check results by querying model.sharing or by acting as a second
 * TeamDirectorySession.
 */
package cc.soldera.scorekeeper

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import cc.soldera.core.AppleNativePitchExport
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.HistoricalWatchMode
import cc.soldera.core.MatchControl
import cc.soldera.core.MatchEngine
import cc.soldera.core.MatchFactory
import cc.soldera.core.MemoryDirectoryStorage
import cc.soldera.core.MemoryVault
import cc.soldera.core.PitchAction
import cc.soldera.core.Player
import cc.soldera.core.Rules
import cc.soldera.core.SharedMatchDocument
import cc.soldera.core.Team
import cc.soldera.core.TeamDirectoryClient
import cc.soldera.core.TeamDirectorySession
import cc.soldera.core.TeamHttpTransport
import cc.soldera.core.TeamRole
import cc.soldera.core.match
import cc.soldera.core.prepareMatchControl
import cc.soldera.core.sendMatchControl
import cc.soldera.stubs.TeamServiceStub
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A shared team's games (watching, links, shared live, handoff, history sent), against the team-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class SharedMatchesTest : AppTest() {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own service, which
     * stopService shuts down.
     */
    private val service = TeamServiceStub()

    /**
     * commit writes synchronously, unlike apply, so the address is stored before the test body
     * launches the app.
     */
    @Before fun pointAtService() { settings.edit().putString("teamServiceAddress", service.url).commit() }

    @After fun stopService() = service.stop()

    /**
     * Each call generates fresh UUIDs, so the two teams never share player ids; players are named
     * by team name plus 1 to 9 and wear the same number, e.g. 猛虎队3 wears "3".
     */
    private fun team(name: String) = Team(UUID.randomUUID().toString(), name, (1..9).map { Player(UUID.randomUUID().toString(), "$name$it", "$it") })

    private val local = team("猛虎队")
    private val visitors = team("客队")

    /** A finished game of 猛虎队 against 客队 on one day, imported from an iOS backup: the backup's id and the game. */
    private fun iosGame(model: ScorekeeperViewModel): Pair<String, Game> = runBlocking {
        // The fold starts from a new match with 猛虎队 as our team and a fixed createdAt, and stamps
        // each command 1_000 ms per journal entry; the first command is stamped createdAt + 1_000,
        // i.e. 1_700_000_001_000, so the timestamps are deterministic.
        val game = listOf(Command("pitch", PitchAction.ball), Command("finish", text = "scorerDecision"))
            .fold(MatchFactory.create(UUID.randomUUID().toString(), local, visitors, Rules(), local.id).apply { createdAt = 1_700_000_000_000 }) { g, c ->
                MatchEngine.apply(g, c.copy(at = g.createdAt + 1_000L * (g.journal.size + 1)))
            }
        // Encodes the game as a standard history export and imports it, pairing the repository's
        // id for the import with the game itself; later calls need both to stage the archive and
        // to build a similar game.
        model.repository.importAppleBackup(AppleNativePitchExport.encodeStandardHistory(game)).id to game
    }

    /** A finished game of 猛虎队 imported from an iOS backup, and 猛虎队 shared; the team's id, the backup's and the game. */
    private fun sharedTeamWithIosGame(model: ScorekeeperViewModel): Triple<String, String, Game> = runBlocking {
        val (backup, game) = iosGame(model)
        // Refreshes before preparing the publish and again after sending it, so the session's
        // state holds the new team before later calls use teamID.
        model.sharing.refresh()
        model.sharing.preparePublish(local.id, "王教练")
        // The team id is read from the JSON response that the service returned for the publish.
        val teamID = model.sharing.sendPending().response.getValue("teamID").jsonPrimitive.content
        model.sharing.refresh()
        Triple(teamID, backup, game)
    }

    /** That game's history sent to the team: the team's id and the shared game. */
    private fun sharedGame(model: ScorekeeperViewModel): Pair<String, SharedMatchDocument> {
        val (teamID, backup, game) = sharedTeamWithIosGame(model)
        return runBlocking {
            // The archive is staged from the backup, previewed, and then sent using the key that
            // staging returned; the sent document carries the shared game's id.
            val key = model.sharing.stageFinalArchive(backup, game.id, teamID, true).key
            model.sharing.previewFinalArchive(key)
            teamID to model.sharing.sendFinalArchive(key).document
        }
    }

    /** The chosen team's 球队比赛与观看设置, from the 球队 tab's shared-team page, with [gameID]'s settings open. */
    private fun openMatches(gameID: String? = null) {
        openSharing()
        click("选择")
        click(hasTestTag("sharing-matches"))
        gameID?.let { click(hasTestTag("match-$it")) }
    }

    @Test fun aSharedGameIsListedAndItsHistoricalWatchModeChanges() = start { model, _ ->
        val (teamID, document) = sharedGame(model)
        openMatches(document.id)
        settle()
        // Choosing 关闭 and confirming closes historical watching; the watch-link button
        // disappearing shows the change landed, and the service is then asked for accessMode
        // directly.
        click("关闭")
        click("确认")
        waitUntil(patience) { compose.onAllNodesWithText("取得我的网页观看链接").fetchSemanticsNodes().isEmpty() }
        assertEquals(HistoricalWatchMode.closed.name, runBlocking { model.sharing.match(teamID, document.id) }.raw.getValue("accessMode").jsonPrimitive.content)
        settle()
    }

    /**
     * Native graphics make the decor view draw real pixels into the bitmap that ZXing decodes.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aWatchLinkIsMadeAndItsQrReadsBackAsTheLink() = start { model, scenario ->
        val (_, document) = sharedGame(model)
        openMatches(document.id)
        click("取得我的网页观看链接")
        waitForTag("watch-qr")
        // onLast takes the last node containing the watch URL prefix and reads its full text as
        // the link that is shown.
        val shown = compose.onAllNodes(hasText("https://matches.example/watch/#", substring = true)).onLast()
            .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        val bounds = compose.onNodeWithTag("watch-qr").fetchSemanticsNode().boundsInWindow
        scenario.onActivity {
            val view = ShadowDialog.getLatestDialog().window!!.decorView
            // The dialog's decor view is drawn into an ARGB bitmap, which is then cropped to the
            // watch-qr node's bounds in the window.
            val window = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val qr = Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
            val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            // The decoded QR text must equal the link shown, so the code encodes exactly that URL.
            assertEquals(shown, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        }
        // The part of the link just after the watch URL prefix must begin with the document's
        // viewCode.
        assertTrue(shown.startsWith(document.raw.getValue("viewCode").jsonPrimitive.content, "https://matches.example/watch/#".length))
        settle()
    }

    @Test fun sharedLiveIsTurnedOnThenOff() = start { model, _ ->
        val (teamID, _, _) = sharedTeamWithIosGame(model)
        // The service starts a live game for this device's id directly, outside the UI, so the
        // match page opens on a running game.
        val gameID = service.startGame(teamID, runBlocking { model.sharing.state() }.deviceID!!)
        openMatches(gameID)
        click("分享实时观赛链接")
        click("确认")
        waitForTag("watch-qr")
        // 取消 dismisses the QR dialog; 关闭实时直播 then turns live watching off, and the share button
        // reappearing confirms it.
        click("取消")
        click("关闭实时直播")
        waitForText("分享实时观赛链接")
        settle()
    }

    @Test fun aHandoffIsProposedByOneDeviceAndAcceptedByAnother() = start { model, _ ->
        val (teamID, document) = sharedGame(model)
        // A scorer invitation is prepared and sent through the first device's session, and its
        // token is read from the request body rather than from the response.
        val token = runBlocking { model.sharing.prepareInvite(teamID, TeamRole.scorer); model.sharing.sendPending() }.request.body.getValue("token").jsonPrimitive.content
        // A second session with its own in-memory vault and storage joins with that token as 小李,
        // so the service sees two devices on the team; allowLoopbackHttp is set for the service's
        // URL.
        val other = TeamDirectorySession(TeamDirectoryClient(TeamHttpTransport(service.url, MemoryVault(), allowLoopbackHttp = true)), MemoryDirectoryStorage(), "乙机")
            .apply { refresh(); prepareJoin(token, "小李"); sendPending() }
        openMatches(document.id)
        click("发起记分交接")
        waitForText("取消记分交接")
        // The other device accepts the handoff the UI proposed and then proposes one back to the
        // first device's id; each control is prepared from a freshly fetched match.
        other.prepareMatchControl(other.match(teamID, document.id), MatchControl.accept)
        other.sendMatchControl(document.id)
        other.prepareMatchControl(other.match(teamID, document.id), MatchControl.propose, runBlocking { model.sharing.state() }.deviceID)
        other.sendMatchControl(document.id)
        // After a refresh the first device is offered 接手记分, and taking over brings back 发起记分交接.
        click(hasTestTag("shared-matches-refresh"))
        click("接手记分")
        waitForText("发起记分交接")
        settle()
    }

    @Test fun aFinishedIosGameSimilarToASentOneIsSentOnlyOnceTakenAsIndependent() = start { model, _ ->
        val (teamID, document) = sharedGame(model)
        // A second game built the same way but with a new id, so the import flags it as similar to
        // the game already sent.
        val (_, game) = iosGame(model)
        openMatches()
        click("导入历史比赛")
        click("确认")
        // The preview names the similar game by the last six characters of its id.
        waitForText("预览：与比赛 ${document.id.takeLast(6)} 相似")
        click(hasTestTag("final-${game.id}"))
        settle()
        // Sending while the game is only marked similar leaves one shared match; only after
        // 作为独立比赛导入 is confirmed does sending add a second.
        assertEquals(1, runBlocking { model.sharing.matches(teamID) }.size)
        click("作为独立比赛导入")
        click("确认")
        waitForText("预览：已确认作为独立比赛")
        click(hasTestTag("final-${game.id}"))
        waitUntil { runBlocking { model.sharing.matches(teamID) }.size == 2 }
        settle()
    }

    @Test fun aChangeToAGameChangedUnderneathShowsTheConflict() = start { model, _ ->
        val (teamID, document) = sharedGame(model)
        openMatches(document.id)
        waitForText("取得我的网页观看链接")
        // Changes the watch mode through the session, outside the UI, so the page's data is out of
        // date and the next UI action must show the conflict message.
        runBlocking { model.sharing.watchMode(model.sharing.match(teamID, document.id), HistoricalWatchMode.restricted, true); model.sharing.sendWatching(document.id) }
        click("取得我的网页观看链接")
        waitForText("比赛或观看设置已变化，请刷新后重试")
        settle()
    }
}
