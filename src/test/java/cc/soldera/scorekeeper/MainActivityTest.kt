/*
 * Drives MainActivity under Robolectric through its launch screen, home tabs, saved-game list and
 * opened links. The Compose clock is held still wherever a timed screen must be read. start
 * launches the activity, can check the launch message, advances past the launch screen and
 * confirms the four home tabs before running the caller's block. Tests call start twice to see
 * what a second launch over the same app data shows. Games are seeded straight through the
 * repository that ScorekeeperViewModel holds, and the UI is then checked for them.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cc.soldera.core.GameMode
import cc.soldera.core.TeamSecrets
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * A getter, so launchStub is read from AppTest each time it is used rather than once when this
     * test object is built.
     */
    private val stub get() = launchStub

    /** Starts MainActivity and waits out its launch screen, whose message must be [message] if given. */
    private fun start(message: String?, then: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.autoAdvance = false
            // With autoAdvance off, the launch screen can't time out before its text is read. A
            // null message skips this check, for callers that only need the home.
            message?.let { compose.onNodeWithTag("launch-message").assertTextEquals(it) }
            // The 2,500 ms of virtual time must carry the clock past the launch screen, because
            // the next lines require it to be gone and the home tabs to exist.
            compose.mainClock.advanceTimeBy(2_500)
            compose.mainClock.autoAdvance = true
            compose.onNodeWithTag("configurable-launch").assertDoesNotExist()
            listOf("比赛", "球队", "统计", "我的").forEach { compose.onNodeWithTag("tab-$it").assertExists() }
            then(scenario)
        }

    @Test fun theBundledLaunchScreenThenTheHomeAndNextTimeTheOneTheServiceSent() {
        start("每一球 都有迹可循") {
            // Waiting for configuration.json in filesDir keeps the first scenario open until the
            // fetched configuration is saved, so the second launch shows stub.message instead of
            // the bundled text.
            waitUntil(10_000) { File(context.filesDir, "launch-screen/configuration.json").exists() }
        }
        start(stub.message) {}
    }

    /** The skip button's label shows (white on the dark pill, which alone stays darker), and skipping leaves at once. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theSkipButtonShowsItsLabelAndLeavesTheLaunchScreen() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        compose.mainClock.autoAdvance = false
        // The node is looked up while the clock is frozen, so the launch screen and its skip
        // button are still on screen.
        val skip = compose.onNodeWithTag("skip-launch-screen")
        val bounds = skip.fetchSemanticsNode().boundsInWindow
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Drawing the decor view into a real ARGB bitmap needs the NATIVE graphics mode that
            // this test's annotation sets.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // Counts the pixels inside the skip button's window bounds whose red, green and blue
            // values are all above 230, which are near-white label pixels.
            val light = (bounds.left.toInt() until bounds.right.toInt()).sumOf { x ->
                (bounds.top.toInt() until bounds.bottom.toInt()).count { y -> bitmap.getPixel(x, y).let { minOf(Color.red(it), Color.green(it), Color.blue(it)) > 230 } }
            }
            // A count of zero means no white label was drawn on the pill.
            assertTrue("label pixels: $light", light > 0)
        }
        skip.performClick()
        // The clock stands still, so only the skip can have dismissed it.
        scenario.onActivity { assertTrue(ViewModelProvider(it)[ScorekeeperViewModel::class.java].launchDismissed) }
        // The clock runs again only after the dismissal has been checked, so the check below
        // covers the skip and not a timeout.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithTag("configurable-launch").assertDoesNotExist()
    }

    @Test fun aSavedGameIsListedWhenTheActivityStartsAgainAndCanBeDeleted() {
        // Nine lines of name,number, such as 球员3,3, give each side a full batting order.
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        lateinit var id: String
        start(null) { scenario ->
            scenario.onActivity { activity ->
                val repository = ViewModelProvider(activity)[ScorekeeperViewModel::class.java].repository
                // runBlocking waits for createGame, so id is set before this scenario closes and
                // the second launch looks for game-<id>.
                id = runBlocking {
                    repository.createGame(repository.createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, true).id
                }
            }
        }
        start(null) {
            // The second launch must list the saved game read back from storage.
            waitUntil(10_000) { compose.onAllNodesWithTag("game-$id").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("比赛操作").performClick()
            compose.onNodeWithText("删除这场比赛").performClick()
            // The entry must leave the list once the delete from the game's action menu has gone
            // through.
            waitUntil(10_000) { compose.onAllNodesWithTag("game-$id").fetchSemanticsNodes().isEmpty() }
        }
    }

    /** A link skips the launch screen and waits in its dialog; one that is not a team link is an error. */
    @Test fun anOpenedLinkWaitsForReviewAndABadOneShowsWhyItFailed() {
        fun open(link: String) = ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)),
        )
        // A random secret in the link's fragment makes a well-formed team link. Its pending-link
        // dialog is checked with no clock advance, and closing the dialog must remove it.
        open("https://teamlink.example/join#${TeamSecrets.random()}").use {
            compose.onNodeWithText("有链接待核对").assertExists()
            compose.onNodeWithText("关闭此链接").performClick()
            compose.onNodeWithText("有链接待核对").assertDoesNotExist()
        }
        // For a link that is not a team link, the clock is advanced 2,500 ms before the error
        // dialog and its reason are checked.
        open("https://teamlink.example/other#x").use {
            compose.mainClock.advanceTimeBy(2_500)
            compose.onNodeWithText("操作未完成").assertExists()
            compose.onNodeWithText("请使用有效的球队邀请或配对链接").assertExists()
            compose.onNodeWithText("知道了").performClick()
            compose.onNodeWithText("操作未完成").assertDoesNotExist()
        }
    }
}
