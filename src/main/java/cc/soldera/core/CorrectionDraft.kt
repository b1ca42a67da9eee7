/*
 * Holds a serializable correction to one game: recorded commands tied to a base revision and
 * checkpoint, plus an optional reason and players added to either side.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class CorrectionDraft(
    val gameID: String,
    val baseRevision: Long,
    val checkpoint: String,
    val records: List<RecordedCommand>,
    val reason: String = "",
    val addedHomePlayers: List<Player> = emptyList(),
    val addedAwayPlayers: List<Player> = emptyList(),
)
