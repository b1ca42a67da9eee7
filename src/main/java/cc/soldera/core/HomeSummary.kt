/*
 * Tallies wins, losses and ties over one year's finished, non-practice games, taking the team's
 * runs against the opponent's from whichever side it played.
 */
package cc.soldera.core

import java.time.Year

/** 主屏摘要。 */
object HomeSummary {
    /** 按比赛所属年份统计已完赛、非练习赛的战绩。 */
    fun record(
        games: List<Game>,
        teamID: String?,
        year: Int = Year.now().value
    ): HomeRecord {
        if (teamID == null) return HomeRecord(0, 0, 0)
        var wins = 0
        var losses = 0
        var ties = 0
        for (game in games) {
            // Without ourTeamID, the single non-opponent side counts as ours; if both or neither
            // are opponents it is null and the game is skipped.
            val ourTeamID = game.ourTeamID
                ?: if (!game.home.isOpponent && game.away.isOpponent) game.home.id
                else if (!game.away.isOpponent && game.home.isOpponent) game.away.id
                else null
            if (!game.isFinal || game.practice || ourTeamID != teamID) continue
            // A game whose year lookup throws is skipped, not fatal.
            if (runCatching { Performances.year(game) }.getOrNull() != year) continue
            val pair = when (teamID) {
                game.home.id -> game.homeRuns to game.awayRuns
                game.away.id -> game.awayRuns to game.homeRuns
                else -> continue
            }
            when {
                pair.first > pair.second -> wins++
                pair.first < pair.second -> losses++
                else -> ties++
            }
        }
        return HomeRecord(wins, losses, ties)
    }
}
