/*
 * Replaces the command at index, passing replacement, reason and acceptContext along, hands the
 * new state to viewModel.accept and then calls done; practice games are corrected locally through
 * MatchEngine, others through the repository.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

internal class CorrectionRunner(
    private val viewModel: ScorekeeperViewModel,
    private val game: Game,
    private val baseRevision: Long?,
    private val index: Int,
    private val replacement: Command,
    private val reason: String,
    private val acceptContext: Boolean,
    private val done: () -> Unit,
) {
    suspend fun run() {
        if (game.practice) {
            // A non-null base revision must equal the game's current revision, otherwise
            // IllegalStateException is thrown and accept is never called.
            check(baseRevision == null || baseRevision == game.revision) { "练习局面已变化，请重新核对" }
            viewModel.accept(MatchEngine.correct(game, index, replacement, reason, acceptContext))
        } else {
            viewModel.accept(
                viewModel.repository.correct(
                    game.id,
                    index,
                    replacement,
                    reason,
                    baseRevision ?: game.revision,
                    acceptContext,
                ),
            )
        }
        done()
    }
}
