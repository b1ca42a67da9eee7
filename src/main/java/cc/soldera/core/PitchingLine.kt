/*
 * Keeps mutable integer pitching counts, each starting at zero.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that leaves fields out.
 */
@Serializable
data class PitchingLine(
    var outsRecorded: Int = 0,
    var battersFaced: Int = 0,
    var hits: Int = 0,
    var runs: Int = 0,
    var earnedRuns: Int = 0,
    var walks: Int = 0,
    var hitByPitch: Int = 0,
    var strikeouts: Int = 0,
    var wildPitches: Int = 0,
    var pitches: Int = 0,
    var strikes: Int = 0,
)
