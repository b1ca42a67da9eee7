package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Immutable snapshot of the current game state.
 */
@Serializable
data class Situation(
    val inning: Int,
    val isTop: Boolean,
    val balls: Int,
    val strikes: Int,
    val outs: Int,
    val awayScore: Int,
    val homeScore: Int,
    val bases: List<String?>,
    val batterIndex: Int,
    val pitcherID: String? = null
)
