/*
 * Turns a game that is waiting for scheduled setup into a ready game built from a prepared copy.
 * The checks confirm that the prepared copy keeps the same teams and our-team ID, that no play has
 * been recorded, and that each team matches either a stored local team or a shared snapshot. The
 * game is then rebuilt through MatchFactory with the prepared lineups and the stored schedule
 * identity. Lineup profiles are synced only after every check and validation has passed.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.MatchFactory
import cc.soldera.core.Participation
import cc.soldera.core.Team
import cc.soldera.core.gameJson

internal suspend fun GameRepository.configureScheduledGame(prepared: Game, game: Game): Game {
        require(game.scheduledSetupPending && game.isScheduled && !prepared.scheduledSetupPending)
        // The IDs are compared as sets, so home and away may swap sides as long as the same two
        // teams remain.
        require(prepared.ourTeamID == game.ourTeamID && setOf(prepared.home.id, prepared.away.id) == setOf(game.home.id, game.away.id)) { "请保留预告的双方球队身份" }
        require(prepared.appleSourceID == null && !prepared.practice && !prepared.isFinal && prepared.totalPitches == 0 && !prepared.openingPitchRecorded && !prepared.clockHasStarted)
        // Both games must agree on whether a shared roster origin exists.
        require((prepared.sharedRosterOrigin == null) == (game.sharedRosterOrigin == null))
        if (game.ourTeamID == null) require(prepared.sharedRosterOrigin == null && prepared.postgameSharingChoice == null && prepared.home.isOpponent && prepared.away.isOpponent)
        listOf(prepared.home, prepared.away).forEach { team ->
            if (team.source == "sharedSnapshot") {
                // A snapshot team must be our team and must not already exist in the local
                // database.
                require(team.id == prepared.ourTeamID && db.dao().team(team.id) == null)
                requireNotNull(prepared.sharedRosterOrigin).validate(prepared)
            } else {
                val local = checkNotNull(db.dao().team(team.id)?.let { gameJson.decodeFromString<Team>(it.payload) }) { "球队已不存在" }
                require(!local.archived && local.source == "local" && team.isOpponent == local.isOpponent)
                val active = local.players.filterNot { it.archived }.map { it.id }.toSet()
                // The lineup must list exactly the non-archived stored players. For example, if a
                // player was archived after preparation, the sets differ and this check fails.
                require(active == team.players.map { it.id }.toSet()) { "名单已变化，请重新核对赛前设置" }
            }
        }
        // The ID, createdAt, scheduledAt and revision come from the stored game; the lineups,
        // sharing settings and time zone come from prepared.
        val updated = MatchFactory.create(game.id, prepared.home, prepared.away, prepared.rules, game.ourTeamID).also {
            it.homeOrder = prepared.homeOrder
            it.awayOrder = prepared.awayOrder
            it.homePositions = prepared.homePositions
            it.awayPositions = prepared.awayPositions
            it.homePitcherID = prepared.homePitcherID
            it.awayPitcherID = prepared.awayPitcherID
            it.homeDesignatedHitterID = prepared.homeDesignatedHitterID
            it.awayDesignatedHitterID = prepared.awayDesignatedHitterID
            it.sharedRosterOrigin = prepared.sharedRosterOrigin
            it.postgameSharingChoice = prepared.postgameSharingChoice
            it.scheduledAt = game.scheduledAt
            it.playedTimeZoneID = prepared.playedTimeZoneID
            it.createdAt = game.createdAt
            it.revision = game.revision + 1
            it.updatedAt = System.currentTimeMillis()
            // The `!!` operators throw if the prepared orders or positions are null.
            Participation.validate(it.rules, it.homeOrder!!, it.homePositions!!, it.homeDesignatedHitterID)
            Participation.validate(it.rules, it.awayOrder!!, it.awayPositions!!, it.awayDesignatedHitterID)
            it.validate()
        }
        syncPreparedLineupProfiles(updated, prepared)
        return updated
    }
