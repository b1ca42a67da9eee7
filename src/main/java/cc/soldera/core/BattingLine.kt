/*
 * Mutable serializable batting totals whose rate stats are recomputed from the current counts on
 * every read.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class BattingLine(
    var plateAppearances: Int = 0,
    var atBats: Int = 0,
    var runs: Int = 0,
    var hits: Int = 0,
    var doubles: Int = 0,
    var triples: Int = 0,
    var homeRuns: Int = 0,
    var runsBattedIn: Int = 0,
    var walks: Int = 0,
    var hitByPitch: Int = 0,
    var strikeouts: Int = 0,
    var stolenBases: Int = 0,
    var caughtStealing: Int = 0,
    var sacrifices: Int = 0,
) {
    val average: Double get() = if (atBats == 0) 0.0 else hits.toDouble() / atBats
    /**
     * Each hit already counts one base, so only the extra bases are added: three hits including
     * one homer give 3 + 3 = 6.
     */
    val totalBases: Int get() = hits + doubles + 2 * triples + 3 * homeRuns
    /**
     * Sacrifices count in the denominator only, and an empty denominator returns 0.0 instead of
     * dividing by zero.
     */
    val onBasePercentage: Double get() = if (atBats + walks + hitByPitch + sacrifices == 0) 0.0 else (hits + walks + hitByPitch).toDouble() / (atBats + walks + hitByPitch + sacrifices)
    val slugging: Double get() = if (atBats == 0) 0.0 else totalBases.toDouble() / atBats
    val ratios: BattingRatios get() = BattingRatios(average, onBasePercentage, slugging)
}
