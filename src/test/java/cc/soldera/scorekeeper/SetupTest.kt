/*
 * Drives the app's setup screens under Robolectric, using AppTest helpers such as start, click,
 * waitForTag and waitForText. Each test builds its state through the UI and then checks the view
 * model and its repository directly. A roster edit and a started game must be saved, a practice
 * game must leave the saved list empty, and blank names must raise alerts. The first test launches
 * twice, so the second launch can only find the game through what the first one saved.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cc.soldera.core.Command
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 球队 tab and game setup: teams and rosters, a game set up and started, practice scoring. */
@RunWith(RobolectricTestRunner::class)
class SetupTest : AppTest() {
    /**
     * Scrolls before clicking so that a node lower down in a scrolling column can still receive
     * the click; type below does the same before entering text.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    /**
     * Fills the create-team form from the home screen with the sample roster; an empty name is
     * passed through unchanged, which is how the refusal test triggers its alert.
     */
    private fun createTeam(name: String) {
        compose.onNodeWithTag("home-create-team").performClick()
        type("team-name", name)
        tap("sample-roster")
        compose.onNodeWithTag("create-team-save").performClick()
    }

    @Test fun aTeamWithTheSampleRosterStartsAGameAgainstANewOpponentThatIsSavedListedAndOpens() {
        // Assigned inside the first launch and read in the second; lateinit throws if it is read
        // before the first launch sets it.
        lateinit var id: String
        start { model, _ ->
            createTeam("猎鹰")
            // The roster editor corrects a player; 保存 closes it once GameRepository.updateRoster has saved.
            compose.onNodeWithTag("tab-球队").performClick()
            click(hasTestTag("team-猎鹰"))
            click(hasText("#1  球员1", substring = true))
            compose.onNodeWithTag("player-chinese").performTextReplacement("张三")
            compose.onNodeWithTag("player-save").performClick()
            click(hasTestTag("roster-save"))
            // Saving the roster does not finish at once, so the test waits up to 10 seconds for
            // the roster-save node to disappear before reading model.rosters; asserting straight
            // away could still see 球员1.
            waitUntil(10_000) { compose.onAllNodesWithTag("roster-save").fetchSemanticsNodes().isEmpty() }
            assertEquals("张三", model.rosters.single { it.name == "猎鹰" }.players.single { it.number == "1" }.name)
            compose.onNodeWithTag("tab-比赛").performClick()
            waitForTag("new-game")
            compose.onNodeWithTag("new-game").performClick()
            type("opponent-name", "海鸥")
            tap("opponent-sample-roster")
            compose.onNodeWithTag("setup-continue").performClick()
            compose.onNodeWithTag("lineup-confirm").performClick()
            compose.onNodeWithText("确认双方先发阵容").assertExists()
            compose.onNodeWithTag("start-game").performClick()
            waitForTag("workbench")
            // Only the id carries over to the next launch; the single-element list shows that
            // starting the game saved exactly one game.
            id = model.openedGame!!.id
            assertEquals(listOf(id), runBlocking { model.repository.games.first() }.map { it.id })
        }
        // A fresh launch has to find game-$id in the list, and 海鸥 as home confirms that the new
        // opponent was stored on the home side.
        start { model, _ ->
            waitForTag("game-$id")
            compose.onNodeWithTag("game-$id").performClick()
            waitForTag("workbench")
            assertEquals("海鸥", model.openedGame!!.home.name)
        }
    }

    @Test fun practiceScoringOpensAGameKeptInMemoryOnly() = start { model, _ ->
        compose.onNodeWithTag("practice").performClick()
        waitForTag("workbench")
        val away = model.openedGame!!.away.name
        // The swap command is issued on the UI thread with an empty callback; after a swap the
        // former away team must be home, which the wait polls for.
        compose.runOnUiThread { model.command(Command("swap")) {} }
        waitUntil(10_000) { model.openedGame?.home?.name == away }
        assertTrue(model.openedGame!!.practice)
        // The game is flagged practice, and the repository's games flow still emits an empty list,
        // so nothing was saved for it.
        assertTrue(runBlocking { model.repository.games.first() }.isEmpty())
    }

    @Test fun anEmptyTeamOrOpponentNameIsRefused() = start { _, _ ->
        createTeam("")
        // The blank name produces this alert, which must be dismissed with 知道了 before the same
        // form accepts 猎鹰.
        waitForText("请填写球队名称")
        compose.onNodeWithText("知道了").performClick()
        type("team-name", "猎鹰")
        compose.onNodeWithTag("create-team-save").performClick()
        waitForTag("new-game")
        compose.onNodeWithTag("new-game").performClick()
        tap("opponent-sample-roster")
        compose.onNodeWithTag("setup-continue").performClick()
        // Only the sample roster was chosen and no opponent name typed, so continuing must stop at
        // this alert.
        waitForText("请填写对手名称")
    }
}
