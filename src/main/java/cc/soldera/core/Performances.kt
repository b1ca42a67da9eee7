/*
 * Totals one player's batting line and collects their observed batted balls, for the current game
 * alone or, in annual mode, across that year's games. calculate finds the player's team in the
 * current game, builds the game list, and then, for each game where that team lists the player,
 * adds the stored batting line and walks the plate entries. regionPoint maps a region name to a
 * fixed coordinate pair.
 */
package cc.soldera.core

object Performances {
    fun year(g: Game): Int? = MatchDates.year(g)

    fun calculate(current: Game, all: List<Game>, playerID: String, annual: Boolean): Performance {
        val team = listOf(current.home, current.away).firstOrNull { t -> t.players.any { it.id == playerID } }
            ?: return Performance()
        // Annual mode keeps only non-practice, non-scheduled games with the same rule mode and
        // year. The current game replaces any stored copy with its id. Copies sharing
        // historySourceID, or the same id when there is none, collapse to the newest by updatedAt,
        // then revision, then id; for example, equal updatedAt with revisions 2 and 3 keeps
        // revision 3.
        val games = if (annual && !current.practice && year(current) != null) {
            (all.filterNot { it.id == current.id } + current)
                .filter { !it.practice && !it.isScheduled && it.rules.mode == current.rules.mode && year(it) == year(current) }
                .groupBy { it.historySourceID ?: it.id }
                .values
                .map { duplicates -> duplicates.maxWith(compareBy<Game> { it.updatedAt }.thenBy { it.revision }.thenBy { it.id }) }
        } else listOf(current)
        val batting = BattingLine()
        val contacts = mutableListOf<Contact>()
        var withoutObservation = 0
        var participated = 0
        var incomplete = 0
        games.forEach { g ->
            // Each game counts once, for the first side of the player's team that lists the player.
            if (listOf(g.home, g.away).none { t -> t.id == team.id && t.players.any { it.id == playerID } }) return@forEach
            participated += 1
            // Games flagged incomplete are counted here, but their statistics are still summed.
            if (g.statisticsIncomplete || g.incompletePrefix) incomplete += 1
            g.batting[playerID]?.let { line ->
                batting.plateAppearances += line.plateAppearances
                batting.atBats += line.atBats
                batting.runs += line.runs
                batting.hits += line.hits
                batting.doubles += line.doubles
                batting.triples += line.triples
                batting.homeRuns += line.homeRuns
                batting.runsBattedIn += line.runsBattedIn
                batting.walks += line.walks
                batting.hitByPitch += line.hitByPitch
                batting.strikeouts += line.strikeouts
                batting.stolenBases += line.stolenBases
                batting.caughtStealing += line.caughtStealing
                batting.sacrifices += line.sacrifices
            }
            // Only play entries, or illegal entries that have an outcome, for this batter count.
            // An entry without an observation, or with unknown precision, adds to
            // withoutObservation instead.
            g.entries.filter { (it.kind == "play" || (it.kind == "illegal" && it.outcome != null)) && it.batterID == playerID }.forEach { e ->
                e.observation?.takeIf { it.precision != "unknown" }?.let { obs ->
                    contacts += Contact("${g.id}/${e.id}", obs, e.outcome, "${e.inning}局${if (e.isTop) "上" else "下"} · ${ScoringOptions.ballTypes[obs.type]} · ${e.outcome?.title ?: ""}")
                } ?: run { withoutObservation += 1 }
            }
        }
        return Performance(batting, contacts, withoutObservation, participated, incomplete)
    }

    /**
     * Unknown or null regions give null.
     */
    fun regionPoint(region: String?): Pair<Double, Double>? = when (region) {
        "center" -> 0.5 to 0.2
        "left" -> 0.23 to 0.31
        "right" -> 0.77 to 0.31
        "foulRight" -> 0.88 to 0.7
        "foulLeft" -> 0.12 to 0.7
        "infieldMiddle" -> 0.5 to 0.51
        "infieldRight" -> 0.64 to 0.6
        "infieldLeft" -> 0.36 to 0.6
        else -> null
    }
}
