/*
 * Serializable lineup side: batting order, number-keyed positions and optional designated hitter;
 * profiles default to empty when missing from input.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Player
import kotlinx.serialization.Serializable

@Serializable
internal data class CompactLineupSide(
    val order: List<String>,
    val positions: Map<Int, String>,
    val designatedHitterID: String?,
    val profiles: List<Player> = emptyList(),
)
