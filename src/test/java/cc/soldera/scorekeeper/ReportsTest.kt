/*
 * Checks the 统计 tab, the game poster, the box-score PDF and the contact field against a short game
 * built through repository commands. Sharing is observed through the Application shadow's started
 * activities. share taps a report's share button, takes the chooser's inner ACTION_SEND intent,
 * and maps its FileProvider URI to a file under cacheDir/reports. PdfBackend replaces
 * PdfDocument's native calls so that a PDF can be written here. The FileProvider root cache is
 * cleared before each test so that URIs resolve into the current test's directories.
 */
package cc.soldera.scorekeeper

import android.app.Application
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import cc.soldera.core.BaseballFieldGeometry
import cc.soldera.core.Command
import cc.soldera.core.FieldPoint
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.Observation
import cc.soldera.core.Outcome
import cc.soldera.core.Performances
import cc.soldera.core.SeasonStatisticsCalculator
import java.io.File
import java.io.OutputStream
import java.time.Year
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** The 统计 tab and the game poster, shared through the system sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReportsTest.PdfBackend::class])
class ReportsTest : AppTest() {
    /**
     * Nine lines of name,number give each side a full batting order.
     */
    private val roster = (1..9).joinToString("\n") { "球员$it,$it" }

    /** A game of our team (away, batting first) where the first batter singles to left field and the second grounds out. */
    private fun game(model: ScorekeeperViewModel, finish: Boolean): Game = runBlocking {
        val repository = model.repository
        var game = repository.createGame(repository.createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, false)
        val at = System.currentTimeMillis()
        val commands = listOf(Command("play", outcome = Outcome.single, observation = Observation("line", "region", "left"), at = at), Command("play", outcome = Outcome.groundOut, at = at))
        (if (finish) commands + Command("finish", at = at) else commands).forEach { game = repository.command(game.id, it, game.revision) }
        game
    }

    /**
     * PdfDocument's backend is native code that Robolectric doesn't hold (every page start fails with "document is
     * closed!"): here each page is a plain canvas and the document a bare PDF of its page objects.
     */
    @Implements(PdfDocument::class)
    class PdfBackend {
        /**
         * Counts the pages that have been finished; nativeWriteTo emits one page object per count.
         */
        private var pages = 0
        /**
         * Returns 1 as the document handle; none of the other hooks here read it.
         */
        @Implementation fun nativeCreateDocument(): Long = 1
        @Implementation fun nativeFinishPage(document: Long) { pages++ }
        @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
            out.write("%PDF-1.4\n${"<< /Type /Page >>\n".repeat(pages)}%%EOF".toByteArray())
        companion object {
            // The Canvas whose handle was last handed out stays referenced here while its page is
            // drawn.
            private var canvas: Canvas? = null
            // Declared in the companion with @JvmStatic so Robolectric can match it as a static
            // method. It hands back a real Canvas's native wrapper so that page drawing has a
            // working target.
            @JvmStatic @Implementation fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
                ReflectionHelpers.getField(Canvas().also { canvas = it }, "mNativeCanvasWrapper")
        }
    }

    /** FileProvider keeps each authority's roots in a static cache, which would still name an earlier test's data directory. */
    @Before fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** Opens the share sheet of the report button [tag] and hands back the file the chooser's intent carries. */
    private fun share(tag: String, type: String): File {
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.onNodeWithTag("$tag-share").performClick()
        // The shadow of the Application records the activities that the app starts.
        val started = shadowOf(context as Application)
        // peekNextStartedActivity does not consume the intent, so the wait leaves it for
        // nextStartedActivity to take below.
        waitUntil(10_000) { started.peekNextStartedActivity() != null }
        // The started intent is the chooser; the send intent is carried in its EXTRA_INTENT.
        val send = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, type), listOf(send.action, send.type))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream must come from the app's own FileProvider authority.
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        // The URI's last segment names the file inside cacheDir/reports, and a non-empty file
        // shows the report was actually written.
        return File(File(context.cacheDir, "reports"), uri.lastPathSegment!!).also { assertTrue(it.length() > 0) }
    }

    @Test fun theStatisticsTabShowsEachBattersAverage() = start { model, _ ->
        val game = game(model, finish = true)
        compose.onNodeWithTag("tab-统计").performClick()
        // Expected values come from SeasonStatisticsCalculator run over the same game for the
        // current year.
        val season = SeasonStatisticsCalculator.calculate(model.teams.single(), listOf(game), Year.now().value)
        // Only the first two away batters come to the plate: one singles and one grounds out.
        game.away.players.take(2).forEach { player ->
            waitForTag("stats-player-${player.id}")
            val average = season.players.single { it.player.id == player.id }.batting.average
            compose.onNodeWithTag("stats-player-${player.id}")
                .assertTextEquals("#${player.number} ${player.name}", String.format(Locale.US, "%.3f", average).removePrefix("0"))
        }
    }

    @Test fun thePosterOpensFromTheWorkbenchAndIsSharedAsAPng() = start { model, _ ->
        model.open(game(model, finish = false).id)
        compose.onNodeWithTag("workbench-poster").performClick()
        waitForTag("game-poster-preview")
        assertTrue(share("share-game-poster", "image/png").name.endsWith(".png"))
    }

    @Test fun theBoxScorePdfIsWrittenWithPagesAndShared() = start { model, _ ->
        model.open(game(model, finish = true).id)
        compose.onNodeWithTag("workbench-results").performClick()
        val pdf = share("result-export-game-pdf", "application/pdf")
        // Requires a /Type /Page object that is not followed by s, so a /Pages tree node alone
        // does not match. ISO-8859-1 decodes each byte as one character.
        assertTrue(Regex("/Type\\s*/Page[^s]").containsMatchIn(pdf.readText(Charsets.ISO_8859_1)))
    }

    @Test fun aPlayersContactSummaryPlacesAHitInItsFieldRegion() = start { model, _ ->
        val hitter = game(model, finish = true).away.players.first()
        compose.onNodeWithTag("tab-统计").performClick()
        click(hasTestTag("stats-player-${hitter.id}"))
        val field = compose.onNodeWithTag("player-contact-field").performScrollTo()
        // The semantics size is in pixels. It is divided by density to get dp for
        // BaseballFieldGeometry, and the computed point is multiplied back into pixels for the
        // click.
        val size = field.fetchSemanticsNode().size
        val density = context.resources.displayMetrics.density.toDouble()
        // regionPoint gives the coordinate pair of the left region, the region the first batter's
        // single was recorded with.
        val left = Performances.regionPoint("left")!!
        val point = BaseballFieldGeometry(size.width / density, size.height / density).contactPoint(FieldPoint(left.first, left.second))
        field.performTouchInput { click(Offset((point.x * density).toFloat(), (point.y * density).toFloat())) }
        waitForText("位置：左外野（区域范围，图上为近似示意）")
    }

    @Test fun thePerformanceSheetOpensFromTheWorkbenchWithTheBattersContacts() = start { model, _ ->
        val game = game(model, finish = false)
        model.open(game.id)
        click(hasTestTag("performance"))
        click(hasTestTag("player-球员"))
        click(hasTestTag("player-球员-${game.away.players.first().id}"))
        // The batter's single carries a recorded direction, so it counts as one ball with a
        // direction and none missing.
        compose.onNodeWithTag("contact-coverage").assertTextEquals("有去向 1 球 · 缺少去向 0 球")
        click("图例")
        waitForText("击球图图例")
    }

    @Test fun withNoGamesTheStatisticsTabShowsItsEmptyText() = start { _, _ ->
        compose.onNodeWithTag("tab-统计").performClick()
        // With no team created, the tab shows its empty text.
        waitForText("还没有球队")
    }
}
