/*
 * Drives the scoring workbench on a saved game opened from the home list. After each UI action it
 * checks both what is on screen and the game decoded from the repository. game sets the id field
 * and saved reads it, so saved works only inside a test started through game. The stale-revision
 * test opens a second database connection to change the game outside the view model.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.Outcome
import cc.soldera.core.PitchAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest : AppTest() {
    /**
     * Set by game before the test body runs; saved uses it to find the row.
     */
    private lateinit var id: String

    /** Starts the app with a game saved through the repository and opens it from the home. */
    private fun game(then: (ScorekeeperViewModel, ActivityScenario<MainActivity>) -> Unit) = start { model, scenario ->
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        // The same roster of 球员1 to 球员9, numbered 1 to 9, is used for both sides.
        id = runBlocking { model.repository.run { createGame(createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, true).id } }
        waitForTag("game-$id")
        compose.onNodeWithTag("game-$id").performClick()
        waitForTag("workbench-count")
        then(model, scenario)
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun count(text: String) = waitForText(text, substring = true)

    /**
     * Takes the first emission of the games flow and decodes the row with this test's id; first
     * throws if there is no such row.
     */
    private fun saved(model: ScorekeeperViewModel): Game = runBlocking { GameRepository.decode(model.repository.games.first().first { it.id == id }) }

    /**
     * After the first three balls the count shows 1, 2 and 3 坏; the fourth walks the batter, so it
     * shows 0 坏.
     */
    private fun walk() = (1..4).forEach { tap("pitch-ball"); count(if (it < 4) "$it 坏" else "0 坏") }

    @Test fun fourBallsWalkTheBatterAndTheCountStartsOver() = game { model, _ ->
        walk()
        compose.onNodeWithTag("workbench-count").assertTextEquals("0 坏 · 0 好 · 0 出局")
        compose.onNodeWithTag("workbench-bases").assertTextEquals("1 垒 球员1")
        // The walk puts the away leadoff batter on first; bases holds three slots of player ids,
        // with null for an empty base.
        assertEquals(listOf(saved(model).away.players[0].id, null, null), saved(model).bases)
    }

    @Test fun aSingleFromThePlayEditorPutsTheBatterOnFirstAndInTheHistory() = game { model, _ ->
        tap("record-play")
        // Back from a ground out's fielding page returns to the outcomes.
        tap("outcome-groundOut")
        // Going back from the ground out's fielding page must return to the outcomes, or
        // outcome-single below would not be found.
        compose.onNodeWithTag("page-back").performClick()
        tap("outcome-single")
        waitForText("1 垒 球员1")
        assertEquals(Outcome.single, saved(model).entries.last().outcome)
        assertEquals(1, compose.onAllNodesWithTag("history-entry").fetchSemanticsNodes().size)
    }

    @Test fun aRunnerTakingThirdOnTheRightFieldersErrorIsSavedAndChargedToHim() = game { model, _ ->
        walk()
        tap("record-play")
        tap("outcome-single")
        // The walked runner on first is moved to third on the single, his advance is charged to an
        // error, and the error is assigned to 右外 through its content description.
        tap("runner-card-1")
        tap("choice-最终位置-1-3")
        tap("runner-cause-1")
        compose.onNodeWithTag("runner-cause-1-error").performClick()
        tap("runner-extra-route-1")
        click(hasContentDescription("失误责任人，右外", substring = true))
        compose.onNodeWithTag("save-play").performClick()
        waitForText("1局上 · 球员2 · 一垒安打")
        val game = saved(model)
        // Position 9 is looked up in fieldingPositions, and that player's fielding line must show
        // exactly one error.
        assertEquals(1, game.fielding.getValue(game.fieldingPositions.getValue(9)).errors)
    }

    @Test fun undoAndRedoEachComeBackAndStayAfterRecreation() = game { model, scenario ->
        tap("pitch-ball")
        count("1 坏")
        tap("undo")
        count("0 坏")
        // recreate destroys and rebuilds the activity; the count and the saved balls surviving it
        // show that undo and redo reach the repository.
        scenario.recreate()
        count("0 坏")
        assertEquals(0, saved(model).balls)
        tap("redo")
        count("1 坏")
        scenario.recreate()
        count("1 坏")
        assertEquals(1, saved(model).balls)
    }

    @Test fun aRunnerAdvanceFromTheRunnerEditorIsSaved() = game { model, _ ->
        walk()
        tap("record-runner")
        tap("runner-event-stolenBase")
        compose.onNodeWithTag("save-runner").performClick()
        waitForText("2 垒 球员1")
        // A stolen base moves the runner from first to second, so his id moves to the middle slot.
        assertEquals(listOf(null, saved(model).away.players[0].id, null), saved(model).bases)
    }

    @Test fun aNoteFromTheAdvancedPanelIsSaved() = game { model, _ ->
        tap("advanced-panel")
        tap("game-note")
        // The note is typed with a trailing space and saved as "风大", so the save trims it.
        compose.onNodeWithTag("note-text").performTextInput("风大 ")
        compose.onNodeWithTag("save-note").performClick()
        waitUntil(10_000) { saved(model).entries.lastOrNull()?.text == "风大" }
    }

    /** The game changes underneath (another database connection), so the pitch's base revision is stale. */
    @Test fun aCommandOnAStaleRevisionShowsTheRepositorysMessage() = game { model, _ ->
        val other = LocalDatabase.open(context)
        // A second GameRepository on its own connection records a ball against the current
        // revision, leaving the UI's revision behind, so the UI's pitch is refused with the
        // repository's message.
        runBlocking { GameRepository(other).pitch(id, PitchAction.ball, saved(model).revision) }
        other.close()
        tap("pitch-ball")
        waitForText("操作未完成")
        compose.onNodeWithText("比赛已更新，请核对后重试").assertExists()
    }
}
