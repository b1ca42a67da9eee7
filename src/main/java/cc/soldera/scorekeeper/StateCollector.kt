/*
 * Copies each loaded pair of teams and games into the view model, fixes the current team, merges
 * games, then ends loading and requests a live sync.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.Team
import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(private val viewModel: ScorekeeperViewModel) :
    FlowCollector<Pair<List<Team>, List<Game>>> {
    override suspend fun emit(value: Pair<List<Team>, List<Game>>) {
        val (rosters, loadedGames) = value
        viewModel.rosters = rosters
        viewModel.teams = rosters.filter { !it.isOpponent && !it.archived && it.source == "local" }
        val localTeams = viewModel.teams
        // If the remembered team is no longer among the local teams, fall back to the first local
        // team, or null when there are none.
        if (localTeams.none { it.id == viewModel.currentTeamID }) {
            viewModel.rememberCurrentTeam(localTeams.firstOrNull()?.id)
        }
        // An in-memory game with a newer revision wins over the persisted copy.
        viewModel.games = loadedGames.map { persisted ->
            viewModel.games.firstOrNull { it.id == persisted.id && it.revision > persisted.revision }
                ?: persisted
        }
        viewModel.loading = false
        viewModel.live.requestSync()
    }
}
