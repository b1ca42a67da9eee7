/*
 * Sends a correction of the command at the given index, with its reason and flag, straight to
 * MatchEngine.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

internal suspend fun correct(game: Game, index: Int, replacement: Command?, reason: String, acceptContext: Boolean): Game =
    MatchEngine.correct(game, index, replacement, reason, acceptContext)
