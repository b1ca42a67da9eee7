/*
 * Decodes team rows from their JSON payloads and game rows through the snapshot decoder, returning
 * both lists as a pair.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Team
import cc.soldera.core.gameJson

internal class SnapshotCombiner(private val snapshots: GameSnapshotDecoder) {
    suspend operator fun invoke(
        teamRows: List<TeamEntity>,
        gameRows: List<GameEntity>,
    ) = teamRows.map { gameJson.decodeFromString<Team>(it.payload) } to snapshots.decode(gameRows)
}
