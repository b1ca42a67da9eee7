package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Snapshot of a game's inning, current batter, batting orders and fielding positions.
 */
@Serializable
data class HistoryContext(
    val inning: Int,
    val isTop: Boolean,
    val batterIndex: Int,
    val homeOrder: List<String>,
    val awayOrder: List<String>,
    val homePositions: Map<Int, String> = emptyMap(),
    val awayPositions: Map<Int, String> = emptyMap(),
) {
    companion object {
        /**
         * Fallback positions are keyed 1 to min(fielders, roster size). With 9 fielders and 12
         * players, keys run 1–9 and the last three players get no position. An empty roster yields
         * an empty order and positions. batterIndex is not checked against the order's size.
         */
        fun capture(g: Game): HistoryContext {
            // When the game holds no explicit orders/positions, fall back to roster order and
            // to the first `fielders` players numbered from 1.
            return HistoryContext(
                inning = g.inning,
                isTop = g.isTop,
                batterIndex = g.batterIndex,
                homeOrder = g.homeOrder ?: g.home.players.map { it.id },
                awayOrder = g.awayOrder ?: g.away.players.map { it.id },
                homePositions = g.homePositions
                    ?: g.home.players.take(g.rules.fielders).mapIndexed { i, p -> (i + 1) to p.id }.toMap(),
                awayPositions = g.awayPositions
                    ?: g.away.players.take(g.rules.fielders).mapIndexed { i, p -> (i + 1) to p.id }.toMap(),
            )
        }
    }
}
