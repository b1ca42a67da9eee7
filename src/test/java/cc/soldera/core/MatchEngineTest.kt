/*
 * Drives MatchEngine through short command sequences and checks counts, bases, statistics,
 * notation, undo and redo, corrections, reviews and refusal messages. Each game starts with away
 * team "a" batting first against home pitcher h1. The then helper folds commands in order without
 * an operation id.
 */
package cc.soldera.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchEngineTest {
    /**
     * Player ids and names are the team id plus 1 to 9, such as "h1" to "h9", and their numbers
     * are "1" to "9".
     */
    private fun team(id: String) = Team(id, id, (1..9).map { Player("$id$it", "$id$it", "$it") })
    private fun start() = MatchFactory.create("g", team("h"), team("a"), Rules())
    private fun Game.then(vararg commands: Command) = commands.fold(this) { game, command -> MatchEngine.apply(game, command) }
    private fun pitch(action: PitchAction) = Command("pitch", action, at = 1_000)
    private fun play(outcome: Outcome) = Command("play", outcome = outcome, at = 1_000)

    @Test fun fourBallsWalkTheBatterToFirst() {
        val game = start().then(*Array(4) { pitch(PitchAction.ball) })
        assertEquals(listOf("a1", null, null), game.bases)
        assertEquals(1, game.batting.getValue("a1").walks)
        // After the walk the next batter is a2 and the ball count resets to 0.
        assertEquals("a2" to 0, game.batter.id to game.balls)
    }

    @Test fun threeStrikesAreAStrikeoutAndAnOut() {
        // The foul counts as strike two, so the swinging strike ends the at-bat.
        val game = start().then(pitch(PitchAction.calledStrike), pitch(PitchAction.foul), pitch(PitchAction.swingingStrike))
        assertEquals(1, game.outs)
        assertEquals(1, game.batting.getValue("a1").strikeouts)
        assertEquals(1, game.pitching.getValue("h1").strikeouts)
        assertEquals("K", game.entries.last().notation)
    }

    @Test fun threeOutsSwitchTheHalfInning() {
        val game = start().then(*Array(3) { play(Outcome.groundOut) })
        // Three outs move the game to the bottom of the first, where h1 leads off.
        assertEquals(Triple(1, false, 0), Triple(game.inning, game.isTop, game.outs))
        assertEquals("h1", game.batter.id)
        assertEquals(3, game.pitching.getValue("h1").outsRecorded)
    }

    @Test fun aRunLandsInTheInningLine() {
        // a1 singles and scores on a2's homer, giving a2 two RBI and h1 two earned runs.
        val game = start().then(play(Outcome.single), play(Outcome.homeRun))
        assertEquals(2, game.awayRuns)
        assertEquals(2, game.awayRunsByInning[0])
        assertEquals(2, game.batting.getValue("a2").runsBattedIn)
        assertEquals(2, game.pitching.getValue("h1").earnedRuns)
    }

    @Test fun undoAndRedoRestoreTheState() {
        val before = start().then(pitch(PitchAction.ball))
        val after = MatchEngine.apply(before, pitch(PitchAction.calledStrike))
        val undone = MatchEngine.undo(after)
        assertEquals(before.situation(), undone.situation())
        assertEquals(before.entries, undone.entries)
        // Undo increments the revision instead of restoring the old one, and redo does the same.
        assertEquals(after.revision + 1, undone.revision)
        val redone = MatchEngine.redo(undone)
        assertEquals(after.situation(), redone.situation())
        assertEquals(after.journal, redone.journal)
        assertEquals(undone.revision + 1, redone.revision)
    }

    @Test fun aCorrectedPitchIsNamedInThePreview() {
        val game = start().then(pitch(PitchAction.ball), pitch(PitchAction.ball))
        val draft = History.draft(game)
        // Changing the first ball to a called strike gives a 1-1 count.
        val records = draft.records.toMutableList().also { it[0] = it[0].copy(command = pitch(PitchAction.calledStrike)) }
        val preview = History.preview(game, draft.copy(records = records))
        assertTrue(preview.changes.toString(), "更正：看振" in preview.changes)
        assertEquals(1 to 1, preview.game!!.balls to preview.game!!.strikes)
        val corrected = MatchEngine.correct(game, 0, pitch(PitchAction.calledStrike), "记错了")
        assertEquals(1 to 1, corrected.balls to corrected.strikes)
        assertEquals(listOf("记错了"), corrected.historyRevisions.map { it.reason })
    }

    @Test fun aWalkOffWaitsForTheScorersDecision() {
        // In a one-inning game, three away outs followed by a home homer leave a walk-off decision
        // pending, and the decision command then ends the game.
        var game = MatchFactory.create("g", team("h"), team("a"), Rules(innings = 1)).then(*Array(3) { play(Outcome.groundOut) }, play(Outcome.homeRun))
        assertEquals("walkOff", game.pendingDecision)
        game = game.then(Command("decision", flag = true, at = 2_000))
        assertEquals(Triple(true, "walkOff", 1), Triple(game.isFinal, game.endReason, game.homeRuns))
    }

    @Test fun reachingOnAnErrorAndReviewsKeepTheirStatistics() {
        val game = start().then(play(Outcome.error), play(Outcome.homeRun), play(Outcome.pending))
        // The runner who reached on the error scores a run that is not earned, so h1 has 2 runs
        // but 1 earned run.
        assertEquals(2 to 1, game.pitching.getValue("h1").let { it.runs to it.earnedRuns })
        val pending = game.entries.last()
        val reviewed = game.then(Command("review", outcome = Outcome.double_, eventID = pending.id, text = "看回放", at = 2_000))
        val entry = reviewed.entries.first { it.id == pending.id }
        // The review rewrites the pending entry in place as a complete double carrying the review
        // text.
        assertEquals(listOf("看回放", "2B", Outcome.double_, false), listOf(entry.text, entry.notation, entry.outcome, entry.incomplete))
        assertEquals(1 to 1, reviewed.batting.getValue("a3").let { it.hits to it.doubles })
    }

    @Test fun aPlayRecordedAsOtherIsCreditedOnlyWhenReviewed() {
        // Nine singles bring the order back around to a1 with runners on base.
        val loaded = start().then(*Array(9) { play(Outcome.single) })
        val before = loaded.batting.getValue("a1").atBats to loaded.pitching.getValue("h1").earnedRuns
        val other = loaded.then(Command("play", outcome = Outcome.other, decisions = MatchEngine.suggested(loaded, Outcome.sacrificeFly), at = 1_000))
        val reviewed = other.then(Command("review", outcome = Outcome.sacrificeFly, eventID = other.entries.last().id, text = "牺牲高飞", at = 2_000))
        // Once reviewed as a sacrifice fly, the play adds no at-bat for a1 and one earned run for
        // h1.
        assertEquals(before.first to before.second + 1, reviewed.batting.getValue("a1").atBats to reviewed.pitching.getValue("h1").earnedRuns)
        assertEquals(1, reviewed.batting.getValue("a1").sacrifices)
    }

    @Test fun refusedCommandsKeepTheirMessage() {
        // A finish command ends the game, so later commands are refused with the messages below.
        val finished = start().then(Command("finish", at = 1_000))
        fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
        assertEquals("请先处理终场或半局确认", refused { MatchEngine.apply(finished, pitch(PitchAction.ball)) })
        assertEquals("比赛已经结束", refused { MatchEngine.apply(finished, Command("finish", at = 2_000)) })
        assertEquals("没有可撤销的记分；更正请从更正历史撤回", refused { MatchEngine.undo(start()) })
        val once = MatchEngine.apply(start(), pitch(PitchAction.ball), "op")
        // Reusing the operation id "op" is refused as a duplicate.
        assertEquals("重复操作", refused { MatchEngine.apply(once, pitch(PitchAction.ball), "op") })
    }
}
