/*
 * Builds a serializable roster snapshot of a local team: fromLocal filters and converts a Team
 * into seed entries, and every constructor re-runs validation through appleUUID, teamText and
 * teamNumbers, so a decoded or hand-built seed is checked the same way.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamRosterSeed(
    val shortName: String,
    val city: String,
    val players: List<Entry>
) {
    @Serializable
    data class Entry(
        val sourceID: String,
        val chineseName: String,
        val englishName: String,
        val numbers: List<String>
    ) { init {
        appleUUID(sourceID)
        teamText(chineseName); teamText(englishName); teamNumbers(numbers)
    } }
    init {
        teamText(shortName, true); teamText(city)
        // At most 200 players, each with a distinct normalized source ID
        require(players.size <= 200 && players.map { appleUUID(it.sourceID) }.distinct().size == players.size)
    }

    companion object {
        fun fromLocal(team: Team): TeamRosterSeed {
            appleUUID(team.id)
            // Only non-archived, non-opponent teams whose source is "local" may be published;
            // anything else throws.
            if (team.source != "local" || team.archived || team.isOpponent) {
                throw IllegalArgumentException("只能明确发布有效本机球队")
            }
            // Archived players are dropped silently, and a missing chineseName falls back to name.
            val entries = team.players.filterNot { it.archived }.map { player ->
                Roster.validate(player)
                Entry(appleUUID(player.id), player.chineseName ?: player.name, player.englishName, player.jerseyNumbers.toList())
            }
            return TeamRosterSeed(team.shortName, team.city, entries)
        }
    }
}
