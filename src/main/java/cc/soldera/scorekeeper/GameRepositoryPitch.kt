/*
 * Builds a reducer for mutateGame that applies one pitch action through MatchEngine as a "pitch"
 * command.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.PitchAction

internal fun pitchReducer(action: PitchAction, operationID: String): suspend (Game) -> Game = { game ->
    MatchEngine.apply(game, Command("pitch", action), operationID)
}
