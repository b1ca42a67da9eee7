/*
 * Applies one command, passes the result to viewModel.accept, then calls done only if nothing
 * threw; practice games run locally, others through the repository.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

internal class CommandRunner(
    private val viewModel: ScorekeeperViewModel,
    private val game: Game,
    private val baseRevision: Long?,
    private val command: Command,
    private val done: () -> Unit,
) {
    suspend fun run() {
        if (game.practice) {
            // A null base revision skips the staleness check; a mismatch throws
            // IllegalStateException before anything is applied.
            check(baseRevision == null || baseRevision == game.revision) { "练习局面已变化，请重新核对" }
            viewModel.accept(MatchEngine.apply(game, command))
        } else {
            viewModel.accept(viewModel.repository.command(game.id, command, baseRevision ?: game.revision))
        }
        done()
    }
}
