package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

/** Redo through the match engine. */
internal suspend fun redoGame(game: Game): Game = MatchEngine.redo(game)
