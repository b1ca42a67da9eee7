/*
 * Holds season results and per-player totals, with team totals built on every read. Those reads
 * fold each player's lines into a new accumulator through addBatting, addPitching and addFielding.
 * Each of these adds every field of b into a in place. scopedPlayers splits players by the
 * currentRoster flag.
 */
package cc.soldera.core

data class GamePlayerStatistics(
    val player: Player,
    val participated: Boolean,
    val batting: BattingLine,
    val pitching: PitchingLine,
    val fielding: FieldingLine,
)

data class SeasonStatistics(
    val games: List<Game>,
    val players: List<SeasonPlayerStatistics>,
    val wins: Int,
    val losses: Int,
    val ties: Int,
    val runs: Int,
    val runsAllowed: Int,
    val pending: Int,
    val incomplete: Int
) {
    /**
     * Each read allocates a fresh line and adds every player in, so the result is a snapshot:
     * changing it leaves players untouched, and later player updates show up only on a new read.
     */
    val batting: BattingLine get() = BattingLine().also { out -> players.forEach { addBatting(out, it.batting) } }
    val pitching: PitchingLine get() = PitchingLine().also { out -> players.forEach { addPitching(out, it.pitching) } }
    val fielding: FieldingLine get() = FieldingLine().also { out -> players.forEach { addFielding(out, it.fielding) } }

    /**
     * For example, 5 wins, 3 losses and 0 ties give "5-3", while 1 tie gives "5-3-1".
     */
    val record: String get() = if (ties == 0) "$wins-$losses" else "$wins-$losses-$ties"

    /**
     * CURRENT and PAST are disjoint and together equal CURRENT_AND_PAST, and each filter keeps the
     * original player order.
     */
    fun scopedPlayers(scope: TeamViewScope): List<SeasonPlayerStatistics> = when (scope) {
        TeamViewScope.CURRENT -> players.filter(SeasonPlayerStatistics::currentRoster)
        TeamViewScope.PAST -> players.filterNot(SeasonPlayerStatistics::currentRoster)
        TeamViewScope.CURRENT_AND_PAST -> players
    }
}

/**
 * Only a is changed and b is only read, so passing the same object as both arguments doubles a's
 * counts.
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
 * Outs are summed as a raw count, so no fractional-inning carrying is needed here.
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

fun addFielding(a: FieldingLine, b: FieldingLine) {
    a.putouts += b.putouts
    a.assists += b.assists
    a.errors += b.errors
    a.doublePlays += b.doublePlays
}
