package cc.soldera.scorekeeper

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.Outcome
import cc.soldera.core.SeasonStatisticsCalculator
import java.io.File
import java.time.Year
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 统计 tab and the game poster, shared through the system sheet. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest : AppTest() {
    private val roster = (1..9).joinToString("\n") { "球员$it,$it" }

    /** A game of our team (away, batting first) where the first batter singles and the second grounds out. */
    private fun game(model: ScorekeeperViewModel, finish: Boolean): Game = runBlocking {
        val repository = model.repository
        var game = repository.createGame(repository.createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, false)
        val at = System.currentTimeMillis()
        val commands = listOf(Command("play", outcome = Outcome.single, at = at), Command("play", outcome = Outcome.groundOut, at = at))
        (if (finish) commands + Command("finish", at = at) else commands).forEach { game = repository.command(game.id, it, game.revision) }
        game
    }

    /** Opens the share sheet of the report button [tag] and hands back the file the chooser's intent carries. */
    private fun share(tag: String, type: String): File {
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.onNodeWithTag("$tag-share").performClick()
        val started = shadowOf(context as Application)
        compose.waitUntil(10_000) { started.peekNextStartedActivity() != null }
        val send = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, type), listOf(send.action, send.type))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        return File(File(context.cacheDir, "reports"), uri.lastPathSegment!!).also { assertTrue(it.length() > 0) }
    }

    @Test fun theStatisticsTabShowsEachBattersAverage() = start { model, _ ->
        val game = game(model, finish = true)
        compose.onNodeWithTag("tab-统计").performClick()
        val season = SeasonStatisticsCalculator.calculate(model.teams.single(), listOf(game), Year.now().value)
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
}
