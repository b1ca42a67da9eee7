/*
 * Picks one team's final, non-practice, non-scheduled games from a given year, with optional
 * filters for game mode and chosen game IDs, and sorts them newest first. It then folds those
 * games into a season win-loss-tie record, run totals, counts of incomplete data, and per-player
 * totals. Player lines start from the current roster. Any other player who appears in a game gets
 * a new line. Each participant's batting, pitching and fielding lines are summed in with
 * addBatting, addPitching and addFielding.
 */
package cc.soldera.core

import java.time.Year

object SeasonStatisticsCalculator {
    /**
     * Season choices are every year found in the games plus the current year, deduplicated, newest
     * first; games from 2022 and 2024 with a current year of 2024 give [2024, 2022].
     */
    fun years(games: List<Game>): List<Int> = (
        games.mapNotNull(MatchDates::year) +
            Year.now().value
        ).distinct().sortedDescending()

    fun calculate(
        team: Team,
        all: List<Game>,
        year: Int,
        mode: GameMode? = null,
        selectedIDs: Set<String>? = null,
    ): SeasonStatistics {
        // A null mode or null selectedIDs disables that filter. Ties on play time are broken by
        // id, so the order is deterministic.
        val games = all.filter { game -> game.isFinal && !game.practice && !game.isScheduled && game.ourTeamID == team.id &&
            (game.home.id == team.id || game.away.id == team.id) && MatchDates.year(game) == year &&
            (mode == null || mode == game.rules.mode) &&
            (selectedIDs == null || game.id in selectedIDs) }
            .sortedWith(compareByDescending(MatchDates::effectivePlayedAt).thenBy(Game::id))
        val players = team.players
        // Seeding from the roster gives players with no appearances a zero line.
        val lines = players
            .associate { it.id to SeasonPlayerStatistics(it, true) }
            .toMutableMap()
        var wins = 0; var losses = 0; var ties = 0; var scored = 0; var allowed = 0
        var incompleteAppearances = 0; var gamesIncomplete = 0
        for (game in games) {
            // Home is checked first, so a game whose sides both carry the team's id counts as a
            // home game.
            val side = when (team.id) {
                game.home.id -> game.home
                game.away.id -> game.away
                else -> continue
            }
            val home = side.id == game.home.id
            val runsFor = if (home) game.homeRuns else game.awayRuns
            val runsAgainst = if (home) game.awayRuns else game.homeRuns
            scored += runsFor
            allowed += runsAgainst
            // Equal scores, including 0-0, count as a tie.
            when {
                runsFor > runsAgainst -> wins += 1
                runsFor < runsAgainst -> losses += 1
                else -> ties += 1
            }
            incompleteAppearances += game.entries.count { it.incomplete }
            // A game with both flags set still adds only one to the count.
            if (game.statisticsIncomplete || game.incompletePrefix) gamesIncomplete += 1
            ReportStatisticsProjection.gameParticipants(game, team.id).forEach { participant ->
                val player = participant.player
                // Players not yet in the map, meaning they are off the roster, get a line marked
                // as not current.
                val line = lines.getOrPut(player.id) { SeasonPlayerStatistics(player, currentRoster = false) }
                line.games += 1
                addBatting(line.batting, participant.batting)
                addPitching(line.pitching, participant.pitching)
                addFielding(line.fielding, participant.fielding)
            }
        }
        return SeasonStatistics(
            games = games,
            players = lines.values.toList(),
            wins = wins,
            losses = losses,
            ties = ties,
            runs = scored,
            runsAllowed = allowed,
            pending = incompleteAppearances,
            incomplete = gamesIncomplete,
        )
    }
}
