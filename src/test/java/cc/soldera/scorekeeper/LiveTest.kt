/*
 * Exercises a game's text live from the app against a LiveServiceStub. The first test checks that
 * starting the live makes the service hold the game's current revision, that the shown link
 * decodes back from its QR code and is what the share intent carries, that a pitch reaches the
 * service, and that closing deletes the service's copy. The second starts the live while the
 * service is stopped and retries once a new stub listens on the same port.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cc.soldera.core.Command
import cc.soldera.core.GameMode
import cc.soldera.core.PitchAction
import cc.soldera.core.liveViewQr
import cc.soldera.stubs.LiveServiceStub
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The text live of a game, opened from the workbench, against the live-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTest() {
    /**
     * A var so the retry test can replace the stopped stub with one on the same port.
     */
    private var liveStub = LiveServiceStub()

    @Before fun pointAtLiveStub() { settings.edit().putString("liveServiceAddress", liveStub.url).commit() }

    @After fun stopLiveStub() = liveStub.stop()

    /** Opens a started game from the home and its live screen, and starts the live; returns the game's id. */
    private fun startLive(model: ScorekeeperViewModel): String {
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        // Creates team 猎鹰 and a game against 海鸥, both from a nine-line roster of name,number
        // lines.
        val id = runBlocking { model.repository.run { createGame(createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, true).id } }
        waitForTag("game-$id")
        compose.onNodeWithTag("game-$id").performClick()
        compose.onNodeWithContentDescription("文字直播与分享").performClick()
        compose.onNodeWithText("开启文字直播").performScrollTo().performClick()
        return id
    }

    /** Waits for [condition] while the main looper runs (a plain waitUntil doesn't run it under Robolectric). */
    private fun waitFor(condition: () -> Boolean) = waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * The revision the service holds for a live code, or null once no snapshot exists for it.
     */
    private fun revision(code: String) = liveStub.snapshot(code)?.getValue("revision")?.jsonPrimitive?.long

    @Test fun aLiveHoldsTheGameFollowsAPitchShowsItsLinkAsQrAndCloses() {
        start { model, _ ->
            val id = startLive(model)
            waitForText("已同步 · 网页每 10 秒刷新")
            val url = model.live.urls.getValue(id)
            // The live code is the URL's last path segment.
            val code = url.substringAfterLast('/')
            assertEquals(model.openedGame!!.revision, revision(code))
            waitForText(url)
            val qr = liveViewQr(url)
            // The generated QR's pixels are decoded with ZXing to check they carry the URL
            // exactly.
            val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, qr.pixels))))
            assertEquals(url, decoded.text)

            compose.onNodeWithContentDescription("观赛链接二维码").assertExists()
            compose.onNodeWithText("分享观赛链接").performScrollTo().performClick()
            // The started activity wraps the share intent in EXTRA_INTENT, as a chooser does, and
            // its text must end with the live URL.
            val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))

            val before = model.openedGame!!.revision
            compose.runOnUiThread { model.command(Command("pitch", PitchAction.ball)) {} }
            // The wait needs both the local revision to rise past the one before the pitch and the
            // service to hold that same revision.
            waitFor { model.openedGame!!.revision > before && revision(code) == model.openedGame!!.revision }

            click("关闭直播并删除云端资料")
            click("关闭直播")
            waitForText("直播已关闭，云端直播资料已删除")
            // After closing, the stub keeps no snapshot for the code.
            assertEquals(null, liveStub.snapshot(code))
        }
    }

    @Test fun aStartWhileTheServiceIsDownWaitsAndARetrySucceedsOnceItIsUp() {
        // The port is kept so the restarted stub takes the address the settings already point at.
        val port = liveStub.port
        liveStub.stop()
        start { model, _ ->
            val id = startLive(model)
            waitForText("待同步，请联网后重试；本机比赛已保留")
            liveStub = LiveServiceStub(port)
            compose.onNodeWithText("立即重试同步").performScrollTo().performClick()
            waitForText("已同步 · 网页每 10 秒刷新")
            assertEquals(model.openedGame!!.revision, revision(model.live.urls.getValue(id).substringAfterLast('/')))
        }
    }
}
