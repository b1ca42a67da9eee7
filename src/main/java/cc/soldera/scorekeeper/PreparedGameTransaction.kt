/*
 * Validates a game prepared before play and stores it as a new, empty game. The input is copied,
 * checked to be unplayed, then checked in one of three modes. In observation mode both teams are
 * checked against stored opponent records. In shared-snapshot mode our team must not exist locally
 * yet. Otherwise our team must be an active local team. Lineups are then validated, an unknown
 * opponent is saved, and the game is inserted with its history cleared.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.Participation
import cc.soldera.core.Team
import cc.soldera.core.gameJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal suspend fun GameRepository.preparedGameTransaction(prepared: Game, observation: Boolean, sharedSnapshot: Boolean): Game {
    require(prepared.appleSourceID == null) { "带来源标记的比赛必须通过来源导入事务保存" }
    // The JSON round trip builds a separate Game, so the resets below never touch the caller's
    // prepared object.
    val game = gameJson.decodeFromString<Game>(gameJson.encodeToString(prepared)); game.validate()
    // Nothing may have been played yet, and a game that is not an observation must name our team.
    require(game.totalPitches==0 && !game.openingPitchRecorded && !game.clockHasStarted && (game.ourTeamID!=null || observation))
    // Only lineup setup may precede creation: recorded play history is rejected
    // rather than being cleared below.
    require(game.journal.all{it.command.kind=="lineup"} && game.entries.all{it.kind=="lineup"}) { "赛前创建只接受阵容设置，已有比赛记录不能作为新比赛清空" }
    val canonical: Team? = if (observation) {
        require(!sharedSnapshot && game.ourTeamID==null && game.sharedRosterOrigin==null && game.postgameSharingChoice==null) { "观赛记录不能绑定本队或共享上传目标" }
        listOf(game.home,game.away).forEach { requested ->
            val canonical = db.dao().team(requested.id)?.let{gameJson.decodeFromString<Team>(it.payload)} ?: throw IllegalStateException("观赛球队已不存在，请重新选择")
            require(canonical.isOpponent && !canonical.archived && canonical.source=="local" && requested.isOpponent) { "观赛请选择两支有效对手球队" }
            // The IDs are compared as sets of the stored team's non-archived players, so roster
            // order and duplicate IDs do not count.
            require(canonical.players.filter{!it.archived}.map{it.id}.toSet()==requested.players.map{it.id}.toSet()) { "观赛名单已变化，请重新核对" }
        }
        null
    } else if (sharedSnapshot) {
        val origin = requireNotNull(game.sharedRosterOrigin) { "共享名单来源缺失" }; origin.validate(game)
        require(db.dao().team(game.ourTeamID!!)==null) { "共享名单身份与已有本机球队冲突，请核对；原资料已保留" }
        // single throws unless exactly one side carries ourTeamID.
        listOf(game.home,game.away).single { it.id==game.ourTeamID }
    } else {
        require(game.sharedRosterOrigin==null) { "共享名单比赛须通过独立保存入口" }
        val canonical = db.dao().team(game.ourTeamID!!)?.let{gameJson.decodeFromString<Team>(it.payload)} ?: throw IllegalStateException("我方球队不存在")
        require(!canonical.archived && canonical.source=="local" && canonical.id in listOf(game.home.id,game.away.id))
        canonical
    }
    // Unless setup is still pending, both lineups must be valid before storing.
    if (!game.scheduledSetupPending) {
        Participation.validate(game.rules, game.homeOrder!!, game.homePositions!!, game.homeDesignatedHitterID)
        Participation.validate(game.rules, game.awayOrder!!, game.awayPositions!!, game.awayDesignatedHitterID)
    }
    // Store the opponent's team profile if it is not yet known locally.
    if (canonical!=null) {
        // If home.id equals our team's id, the away team is the opponent.
        val opponent = if (game.home.id==canonical.id) game.away else game.home
        if (db.dao().team(opponent.id)==null) db.dao().insertTeam(TeamEntity(opponent.id,opponent.name,gameJson.encodeToString(opponent),true))
    }
    syncPreparedLineupProfiles(game,game)
    game.entries = emptyList(); game.revision = 0; game.journal = emptyList(); game.cursor = 0; game.checkpoint = null
    val now = System.currentTimeMillis()
    db.dao().insertGame(GameEntity(game.id, gameJson.encodeToString(game), 0, now, if (game.scheduledSetupPending) 5 else 4))
    beforeCommit(); return game
}
