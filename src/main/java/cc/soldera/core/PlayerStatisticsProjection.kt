/*
 * Builds one player's statistics for a season view. It takes games from the season calculation and
 * keeps only those where the player appears among the team's participants. It narrows those to the
 * selected ids and sums batting, pitching and fielding into full totals plus first-three and
 * first-ten slices, in the order the games arrive.
 */
package cc.soldera.core

object PlayerStatisticsProjection {
    fun calculate(
        team: Team,
        player: Player,
        all: List<Game>,
        year: Int,
        mode: GameMode? = null,
        scopeIDs: Set<String>? = null,
        selectedIDs: Set<String>? = null
    ): PlayerStatisticsSelection {
        // If the roster lacks this id, the passed player is used instead, and found != null
        // records which case applied.
        val found = team.players.firstOrNull { it.id == player.id }
        val eligible = SeasonStatisticsCalculator.calculate(team, all, year, mode, scopeIDs).games
        // Only games in which the player actually appeared
        val participations = eligible.mapNotNull { game ->
            val stats = ReportStatisticsProjection.gameParticipants(game, team.id)
                .firstOrNull { it.player.id == player.id }
                ?: return@mapNotNull null
            game to stats
        }
        // A null selectedIDs keeps every participation; an empty set keeps none, giving zero-game
        // aggregates.
        val rows = participations.filter { selectedIDs == null || it.first.id in selectedIDs }
        val selected = rows.map { it.first }

        fun aggregate(rows: List<Pair<Game, SeasonPlayerStatistics>>): SeasonPlayerStatistics {
            val output = SeasonPlayerStatistics(found ?: player, found != null, rows.size)
            rows.forEach { (_, stats) ->
                addBatting(output.batting, stats.batting)
                addPitching(output.pitching, stats.pitching)
                addFielding(output.fielding, stats.fielding)
            }
            return output
        }

        return PlayerStatisticsSelection(
            eligibleGames = participations.map { it.first },
            selectedGames = selected,
            statistics = aggregate(rows),
            recent3 = aggregate(rows.take(3)),
            recent10 = aggregate(rows.take(10)),
            scope = ReportStatisticsProjection.scope(selected)
        )
    }

}
