package cc.soldera.core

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
     * Each access builds a new total over all players; nothing is cached, so repeated reads repeat
     * the sum.
     */
    val batting: BattingLine get() = BattingLine().also { out -> players.forEach { addBatting(out, it.batting) } }
    val pitching: PitchingLine get() = PitchingLine().also { out -> players.forEach { addPitching(out, it.pitching) } }
    val fielding: FieldingLine get() = FieldingLine().also { out -> players.forEach { addFielding(out, it.fielding) } }
}
