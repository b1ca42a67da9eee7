/*
 * Covers the workbench's correction editor, correction drafts, finishing and reopening a game, and
 * changing a game's date. The game helper creates a game through the repository, opens it from the
 * home list, and records pitches through model.command. After each pitch it waits for the opened
 * game's revision to rise, so the next pitch is sent only once the previous one is applied.
 * waitFor drains the main looper inside every poll, because the model's updates only arrive that
 * way under Robolectric.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cc.soldera.core.Command
import cc.soldera.core.GameMode
import cc.soldera.core.PitchAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsTest : AppTest() {
    /** A new game opened in the workbench, with [pitches] recorded one after another. */
    private fun game(model: ScorekeeperViewModel, vararg pitches: PitchAction): String {
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        val id = runBlocking {
            model.repository.createGame(model.repository.createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, true).id
        }
        waitForTag("game-$id")
        compose.onNodeWithTag("game-$id").performClick()
        waitForTag("workbench")
        pitches.forEach { pitch ->
            val revision = model.openedGame!!.revision
            // Sent on the UI thread with an empty completion callback; the revision check is what
            // confirms the pitch.
            compose.runOnUiThread { model.command(Command("pitch", pitch)) {} }
            waitFor { model.openedGame!!.revision > revision }
        }
        return id
    }

    /** Waits for [condition] while the main looper runs (a plain waitUntil doesn't run it under Robolectric). */
    private fun waitFor(condition: () -> Boolean) = waitUntil(10_000) { compose.waitForIdle(); condition() }

    private fun correctFirstPitch() {
        compose.onNodeWithTag("workbench-correction").performClick()
        // correction-edit-0 edits the first recorded pitch.
        compose.onNodeWithTag("correction-edit-0").performClick()
        // The editor's page lies over the workbench, whose pitch entry has a 坏球 button too.
        compose.onAllNodesWithText("坏球").onLast().performClick()
    }

    @Test fun anEarlierStrikeBecomesABall() = start { model, _ ->
        game(model, PitchAction.calledStrike, PitchAction.ball)
        correctFirstPitch()
        waitForText("更正：坏球")
        // With the first called strike turned into a ball, the replay ends at two balls, no
        // strikes and no outs in the top of the first.
        compose.onNodeWithText("最终局面：1局上，B 2 / S 0 / O 0").assertExists()
        // A reason is entered before saving the correction.
        compose.onNodeWithTag("correction-record-reason").performTextInput("记错")
        compose.onNodeWithTag("save-correction").performClick()
        // The saved correction must reach the opened game: two balls and no strikes.
        waitFor { model.openedGame!!.balls == 2 }
        assertEquals(0, model.openedGame!!.strikes)
        waitForText("1. 球员1 · 坏球")
    }

    @Test fun aReplayTheEngineRefusesShowsItsMessage() = start { model, _ ->
        // With the strike a ball, the fourth ball walks the batter, so the last pitch no longer fits.
        game(model, PitchAction.calledStrike, PitchAction.ball, PitchAction.ball, PitchAction.ball, PitchAction.ball)
        correctFirstPitch()
        // The editor reports the change in batting order and offers to check the conflicting
        // record.
        waitForText("棒次发生变化，请核对实际打者")
        compose.onNodeWithText("核对冲突记录").assertExists()
    }

    @Test fun aDraftOutlivesTheActivityAndCanBeDiscarded() = start { model, scenario ->
        val id = game(model, PitchAction.calledStrike)
        compose.onNodeWithTag("workbench-correction").performClick()
        compose.onNodeWithTag("correction-append").performClick()
        compose.onNodeWithTag("insert-pitch").performClick()
        compose.onNodeWithTag("insert-pitch-ball").performClick()
        // The draft must be in the repository before recreate, so the rebuilt activity can only
        // find it from storage.
        waitFor { runBlocking { model.repository.loadCorrectionDraft(id) } != null }
        scenario.recreate()
        waitForText("继续上次纠错草稿")
        compose.onNodeWithTag("discard-correction-draft").performClick()
        // The discard dialog states that the game's official record stays unchanged.
        compose.onNodeWithText("比赛正式记录不会改变。").assertExists()
        compose.onNodeWithText("放弃草稿").performClick()
        // Discarding must delete the stored draft, and the resume banner must go with it.
        waitFor { runBlocking { model.repository.loadCorrectionDraft(id) } == null }
        compose.onNodeWithText("继续上次纠错草稿").assertDoesNotExist()
    }

    @Test fun aGameFinishedFromItsResultsShowsAsEndedOnTheHomeAndReopens() = start { model, _ ->
        val id = game(model, PitchAction.ball)
        compose.onNodeWithTag("workbench-results").performClick()
        compose.onNodeWithTag("open-finish-game").performScrollTo().performClick()
        compose.onNodeWithTag("confirm-finish-game").performClick()
        // Confirming the finish must mark the opened game final before the screens are closed.
        waitFor { model.openedGame!!.isFinal }
        compose.onNodeWithTag("close-game-results").performClick()
        compose.onNodeWithTag("workbench-back").performClick()
        // Back on the home list, the finished game shows as 已结束.
        waitForText("已结束")
        compose.onNodeWithTag("game-$id").performClick()
        compose.onNodeWithTag("workbench-results").performClick()
        compose.onNodeWithTag("result-reopen-game").performScrollTo().performClick()
        // Reopening from the results page must clear isFinal.
        waitFor { !model.openedGame!!.isFinal }
    }

    @Test fun theGamesDateChanges() = start { model, _ ->
        game(model, PitchAction.ball)
        compose.onNodeWithTag("workbench-results").performClick()
        compose.onNodeWithTag("edit-game-date").performScrollTo().performClick()
        // performTextReplacement replaces the field's current text rather than appending to it.
        compose.onNodeWithTag("match-time").performTextReplacement("2024-05-01 10:00")
        compose.onNodeWithTag("match-time-reason").performTextInput("补录")
        compose.onNodeWithTag("save-match-time").performClick()
        // The results page must show the new time once it is saved with a reason.
        waitForText("比赛时间：2024-05-01 10:00")
    }
}
