package cc.soldera.scorekeeper

import cc.soldera.core.Game

/**
 * Persists the composed [game], makes its team current, publishes it, and opens it. Nothing is awaited between
 * [ScorekeeperViewModel.accept] and [ScorekeeperViewModel.open].
 *
 * [done] runs once everything has succeeded; a failure in any step propagates and [done] is not called.
 *
 * The create route is chosen by the game's origin (shared-roster completion), then by whether it has an own
 * team (observation when it has none), else a regular prepared game.
 */
suspend fun ScorekeeperViewModel.createPreparedGame(game: Game, done: () -> Unit) {
    val created = when {
        // Checked first, so a shared-roster game lacking its own team still takes this route, not
        // observation.
        game.sharedRosterOrigin != null -> repository.createSharedRosterGame(game)
        game.ourTeamID == null -> repository.createObservationGame(game)
        else -> repository.createPreparedGame(game)
    }
    // Reads the created game's team; without one, the current team stays unchanged.
    created.ourTeamID?.let { rememberCurrentTeam(it) }
    accept(created)
    open(created.id)
    done()
}
