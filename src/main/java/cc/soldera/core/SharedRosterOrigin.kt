/*
 * Records which shared team roster revision a game's roster came from, mapping each source player
 * ID to the player ID used in the game. from builds it from a matching profile and membership,
 * leaving out archived players, and validate checks a game against it.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class SharedRosterOrigin(
    val teamID: String,
    val memberID: String,
    val rosterRevision: Long,
    val rosterIDsBySourceID: Map<String, String>
) {
    fun validate(game: Game) {
        appleUUID(teamID)
        appleUUID(memberID)
        // The revision must be positive, and the game must belong to our team, not be practice and
        // have no appleSourceID.
        require(rosterRevision > 0 && game.ourTeamID == teamID && !game.practice && game.appleSourceID == null)
        // single throws unless exactly one of home and away has this ID.
        val team = listOf(game.home, game.away).single { it.id == teamID }
        require(team.source == "sharedSnapshot" && !team.isOpponent)
        require(team.players.map { it.id }.containsAll(rosterIDsBySourceID.keys))
        // No two source IDs may map to the same player ID.
        require(rosterIDsBySourceID.values.distinct().size == rosterIDsBySourceID.size)
        rosterIDsBySourceID.forEach { (sourceID, playerID) ->
            appleUUID(sourceID)
            appleUUID(playerID)
        }
    }

    companion object {
        fun from(profile: SharedTeamProfile, membership: RemoteTeam): SharedRosterOrigin {
            // Profile and membership must agree on team ID and revision.
            require(profile.id == membership.id && profile.revision == membership.revision)
            return SharedRosterOrigin(
                teamID = appleUUID(profile.id),
                memberID = appleUUID(membership.memberID),
                rosterRevision = profile.revision,
                rosterIDsBySourceID = profile.players
                    .filter { it.archived != true }
                    .associate { appleUUID(it.sourceID) to appleUUID(it.id) }
            )
        }
    }
}
