/*
 * Holds one player's season totals: a mutable game count, accumulating line objects, and ratios
 * read live from the batting line.
 */
package cc.soldera.core

data class SeasonPlayerStatistics(
    val player: Player,
    val currentRoster: Boolean,
    var games: Int = 0,
    val batting: BattingLine = BattingLine(),
    val pitching: PitchingLine = PitchingLine(),
    val fielding: FieldingLine = FieldingLine()
) {
    val ratios: BattingRatios get() = batting.ratios
}
