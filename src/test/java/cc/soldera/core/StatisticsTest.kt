/*
 * Checks season, per-game and batted-ball statistics computed from games built by replaying
 * command lists through MatchEngine. The game helper folds the given commands over a fresh match,
 * then adds a finish and a date command, so every game ends finished and dated noon on 1 June of
 * the chosen year in Shanghai time. The season tests rely on that date to decide which year a game
 * belongs to. Each test then reads one calculator or projection and compares a few fields.
 */
package cc.soldera.core

import java.time.Year
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StatisticsTest {
    /**
     * Each team has nine players whose ids and names are the team id plus 1 to 9, such as a1 or
     * h9.
     */
    private fun team(id: String) = Team(id, id, (1..9).map { Player("$id$it", "$id$it", "$it") })
    private val home = team("h")
    private val away = team("a")
    private fun play(outcome: Outcome, vararg decisions: Decision, observation: Observation? = null) =
        Command("play", outcome = outcome, decisions = decisions.toList().ifEmpty { null }, observation = observation, at = 1_000)
    private fun outs(n: Int) = Array(n) { play(Outcome.groundOut) }
    private fun game(id: String, ours: String, year: Int, vararg commands: Command): Game {
        // A June date sits far from any year boundary, so converting the instant in a nearby zone
        // cannot move it into another year.
        val playedAt = ZonedDateTime.of(year, 6, 1, 12, 0, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        return (commands.toList() + Command("finish", at = 2_000) + Command("date", dateMillis = playedAt, text = "补录", at = 3_000))
            .fold(MatchFactory.create(id, home, away, Rules(), ourTeamID = ours)) { game, command -> MatchEngine.apply(game, command) }
    }

    @Test fun aBattersRatiosAddUpOverTwoGames() {
        val first = game("g1", "a", 2023, play(Outcome.double_), *outs(14), *Array(4) { Command("pitch", PitchAction.ball, at = 1_000) })
        val second = game("g2", "a", 2023, play(Outcome.groundOut))
        val line = SeasonStatisticsCalculator.calculate(away, listOf(first, second), 2023).players.first { it.player.id == "a1" }
        assertEquals(listOf(2, 3, 2, 1), line.let { listOf(it.games, it.batting.plateAppearances, it.batting.atBats, it.batting.walks) })
        // Three plate appearances less one walk leave two at-bats: one hit over two at-bats is
        // 0.5, hit plus walk over three appearances is 2/3, and a double's two bases over two
        // at-bats give 1.0.
        assertEquals(BattingRatios(0.5, 2.0 / 3, 1.0), line.ratios)
    }

    @Test fun aRunScoringOnAnErrorIsUnearned() {
        val onError = game("g1", "h", 2023, play(Outcome.double_),
            play(Outcome.error, Decision("a1", 2, 4, cause = "error"), Decision("a2", 0, 1)), *outs(3))
        val onHit = game("g2", "h", 2023, play(Outcome.double_), play(Outcome.single, Decision("a1", 2, 4), Decision("a2", 0, 1)), *outs(3))
        val games = listOf(onError, onHit)
        // Each game gives up one run to h1, but only the run whose decision carries cause error is
        // unearned, so earned runs are 0 in the first game and 1 in the second.
        assertEquals(listOf(1 to 0, 1 to 1), games.map { g ->
            ReportStatisticsProjection.gameParticipants(g, "h").first { it.player.id == "h1" }.pitching.let { it.runs to it.earnedRuns } })
        val season = PlayerStatisticsProjection.calculate(home, home.players[0], games, 2023).statistics.pitching
        // Summed over both games, three outs in each make 6 outs, with two runs of which one is
        // earned.
        assertEquals(Triple(6, 2, 1), Triple(season.outsRecorded, season.runs, season.earnedRuns))
    }

    @Test fun theSeasonKeepsOnlyTheChosenYear() {
        val old = game("g1", "a", 2023, play(Outcome.homeRun))
        val newer = game("g2", "a", 2024, play(Outcome.groundOut))
        val season = SeasonStatisticsCalculator.calculate(away, listOf(old, newer), 2023)
        assertEquals(listOf("g1"), season.games.map { it.id })
        // Only the 2023 game counts, so the single home run is the one run scored and a win with
        // none allowed.
        assertEquals(listOf(1, 0, 1, 0), listOf(season.wins, season.losses, season.runs, season.runsAllowed))
        assertEquals(1, season.batting.homeRuns)
        // The current year comes first, then each game year once, newest first, even though g1 is
        // passed twice.
        assertEquals(listOf(Year.now().value, 2024, 2023), SeasonStatisticsCalculator.years(listOf(old, newer, old)))
    }

    @Test fun aSprayPointToRightLandsInRightField() {
        val game = game("g1", "a", 2023, play(Outcome.single, observation = Observation("line", "point", x = 0.8, y = 0.3)),
            play(Outcome.flyOut, observation = Observation("fly", "region", region = "right")))
        val field = BaseballFieldGeometry(400.0, 600.0)
        val hit = PlayerContactProjection.calculate("a1", listOf(game)).contacts.single()
        val out = PlayerContactProjection.calculate("a2", listOf(game)).contacts.single()
        assertEquals(listOf("hit", "out", "right"), listOf(hit.category, out.category, out.region))
        // The out's region becomes a point through Performances.regionPoint; both points are
        // mapped onto a 400 by 600 field and must have x beyond field.first's x and y below
        // field.second's y.
        listOf(hit.point!!, Performances.regionPoint(out.region)!!.let { (x, y) -> FieldPoint(x, y) }).map(field::contactPoint).forEach {
            assertTrue("$it", it.x > field.first.x && it.y < field.second.y)
        }
    }
}
