/*
 * Combines current local rosters with archived shared-snapshot teams for statistics.
 * sharedSnapshot tags a shared profile's team so statisticsTeams can later find it in games.
 */
package cc.soldera.core

object LocalMatchSource {
    fun sharedSnapshot(profile: SharedTeamProfile): Team =
        profile.gameTeam().copy(source = "sharedSnapshot")

    fun statisticsTeams(rosters: List<Team>, games: List<Game>): List<Team> {
        val currentLocal = rosters.filter { !it.isOpponent && it.source == "local" }
        val sourceTeamIDs = currentLocal.map { it.id }.toSet()
        // Sorted by newest roster revision first, then latest update, then id. A game yields a
        // team only if exactly one side is our team as a sharedSnapshot.
        val snapshots = games.filter {
            !it.practice && it.sharedRosterOrigin != null
        }.sortedWith(
            compareByDescending<Game> { it.sharedRosterOrigin?.rosterRevision ?: 0L }
                .thenByDescending { maxOf(it.updatedAt, it.createdAt) }
                .thenBy { it.id }
        ).mapNotNull { game ->
            listOf(game.home, game.away).singleOrNull {
                it.id == game.ourTeamID && it.source == "sharedSnapshot"
            }
        }

        val archives = snapshots
            .filter { it.id !in sourceTeamIDs }
            .groupBy { it.id }
            .map { (_, versions) ->
                val players = linkedMapOf<String, Player>()
                // putIfAbsent keeps each player's copy from the newest version. For example, a
                // player in revisions 5 and 3 keeps the revision 5 copy.
                versions.forEach { team ->
                    team.players.forEach { player ->
                        players.putIfAbsent(player.id, player.copy(jerseyNumbers = player.jerseyNumbers.toList()))
                    }
                }
                versions.first().copy(players = players.values.toList())
            }
        return currentLocal + archives
    }
}
