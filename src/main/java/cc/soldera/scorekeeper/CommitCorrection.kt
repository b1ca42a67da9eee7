package cc.soldera.scorekeeper

import cc.soldera.core.CorrectionDraft
import cc.soldera.core.Game
import cc.soldera.core.History

/** Commit a correction draft to the game history. */
internal suspend fun commitCorrection(game: Game, draft: CorrectionDraft): Game =
    History.commit(game, draft)
