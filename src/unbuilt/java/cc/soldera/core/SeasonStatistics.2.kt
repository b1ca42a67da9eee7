/*
 * Holds per-game and per-season player statistics and season team totals, plus three functions
 * that add one stat line into another in place. The calculator builds SeasonPlayerStatistics lines
 * and grows them with these functions. SeasonStatistics derives a record string and filters
 * players by roster scope through the active flag.
 */
package cc.soldera.core

data class GamePlayerStatistics(
    val player: Player,
    val participated: Boolean,
    val batting: BattingLine,
    val pitching: PitchingLine,
    val fielding: FieldingLine,
)

data class SeasonPlayerStatistics(
    val player: Player,
    val active: Boolean,
    var games: Int = 0,
    val batting: BattingLine = BattingLine(),
    val pitching: PitchingLine = PitchingLine(),
    val fielding: FieldingLine = FieldingLine(),
) {
    /**
     * Read from the batting line on each access, so it follows later changes to batting.
     */
    val ratios: BattingRatios get() = batting.ratios
}

data class SeasonStatistics(
    val games: List<Game>,
    val players: List<SeasonPlayerStatistics>,
    val wins: Int,
    val losses: Int,
    val ties: Int,
    val runsFor: Int,
    val runsAgainst: Int,
    val incompleteEntries: Int,
    val incompleteGames: Int,
) {
    /**
     * For example, 10 wins, 4 losses and 0 ties gives "10-4", while 1 tie gives "10-4-1".
     */
    val record: String get() = if (ties == 0) "$wins-$losses" else "$wins-$losses-$ties"

    /**
     * CURRENT keeps active players, PAST keeps inactive ones, and CURRENT_AND_PAST returns the
     * list unfiltered.
     */
    fun scopedPlayers(scope: TeamViewScope): List<SeasonPlayerStatistics> = when (scope) {
        TeamViewScope.CURRENT -> players.filter(SeasonPlayerStatistics::active)
        TeamViewScope.PAST -> players.filterNot(SeasonPlayerStatistics::active)
        TeamViewScope.CURRENT_AND_PAST -> players
    }
}

/**
 * Mutates a and leaves b unchanged; adding the same b twice counts it twice.
 */
fun addBatting(a: BattingLine, b: BattingLine) {
    a.plateAppearances += b.plateAppearances
    a.atBats += b.atBats
    a.runs += b.runs
    a.hits += b.hits
    a.doubles += b.doubles
    a.triples += b.triples
    a.homeRuns += b.homeRuns
    a.runsBattedIn += b.runsBattedIn
    a.walks += b.walks
    a.hitByPitch += b.hitByPitch
    a.strikeouts += b.strikeouts
    a.stolenBases += b.stolenBases
    a.caughtStealing += b.caughtStealing
    a.sacrifices += b.sacrifices
}

/**
 * Pitching uses outs recorded instead of innings, so partial innings add up exactly.
 */
fun addPitching(a: PitchingLine, b: PitchingLine) {
    a.outsRecorded += b.outsRecorded
    a.battersFaced += b.battersFaced
    a.hits += b.hits
    a.runs += b.runs
    a.earnedRuns += b.earnedRuns
    a.walks += b.walks
    a.hitByPitch += b.hitByPitch
    a.strikeouts += b.strikeouts
    a.wildPitches += b.wildPitches
    a.pitches += b.pitches
    a.strikes += b.strikes
}

/**
 * Fielding counts are summed the same way, with no derived ratios kept here.
 */
fun addFielding(a: FieldingLine, b: FieldingLine) {
    a.putouts += b.putouts
    a.assists += b.assists
    a.errors += b.errors
    a.doublePlays += b.doublePlays
}
