package cc.soldera.scorekeeper

import cc.soldera.core.CorrectionDraft
import cc.soldera.core.CorrectionPreview
import cc.soldera.core.Game
import cc.soldera.core.History

/**
 * Previews a correction draft against the game before it commits.
 */
suspend fun previewCorrection(game: Game, draft: CorrectionDraft): CorrectionPreview =
    History.preview(game, draft)
