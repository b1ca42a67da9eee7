package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

/** Undo through the match engine. */
internal suspend fun undoGame(game: Game): Game = MatchEngine.undo(game)
