package cc.soldera.core

class Session(private val game: Game, private val command: Command, private val id: String) {
    private var notation = ""; private var title = ""; private var incomplete = false; private var decisions: List<Decision>? = null

    private fun violation(kind: String) {
        // Unknown kinds are rejected before any game state changes.
        require(kind in ScoringOptions.violations) { "未知判罚，原记录未修改" }
        val m = game.rules.mode
        require(!(m == GameMode.coachPitch && kind in listOf("balk", "quickPitch", "illegalPitch", "foreignSubstance"))) { "教练投手不适用投手犯规" }
        // In slow pitch an illegal pitch is scored only as a ball.
        if (m == GameMode.slowPitch && kind == "illegalPitch") { pitch(PitchAction.ball, true); return }
        when (kind) {
            // With runners on, the runners advance; with the bases empty it counts as a ball.
            "balk", "illegalPitch", "quickPitch" -> { if (game.bases.any { it != null }) { val r = command.decisions ?: MatchEngine.suggestedRunner(game, "balk"); validate(r, false); val res = resolve(r); credit(res, false); decisions = r; registerOuts(res.second) } else { game.balls++; game.totalPitches++; pit(game.pitcher.id).pitches++; if (game.balls >= 4) award("BB") } }
            "batterInterference", "illegalBat", "batterOutOfBox", "runningLaneInterference" -> { val line = bat(game.batter.id); line.plateAppearances++; line.atBats++; pit(game.pitcher.id).battersFaced++; advance(); registerOuts(1) }
            "catcherInterference" -> { val r = command.decisions ?: MatchEngine.forced(game); validate(r, true); bat(game.batter.id).plateAppearances++; pit(game.pitcher.id).battersFaced++; val res = resolve(r); credit(res, false); decisions = r; advance(); registerOuts(res.second) }
            "battingOutOfTurn", "foreignSubstance" -> { incomplete = true }
            else -> { val r = command.decisions ?: (1..3).mapNotNull { n -> game.bases[n - 1]?.let { Decision(it, n, 0) } }.let { if (kind in listOf("runnerInterference", "coachInterference", "passingRunner")) it.mapIndexed { i, d -> if (i == 0) d.copy(value = -1) else d } else it }
                // Every runner holds (value 0). For the three listed kinds, the runner on the
                // lowest occupied base gets -1 instead.
                validate(r, false); val res = resolve(r); credit(res, false); decisions = r; registerOuts(res.second) }
        }
        // Notation and title are set after every branch except the slow-pitch ball, and walk-off
        // is then checked.
        notation = "VIOLATION"; title = "裁判判罚 · ${ScoringOptions.violations.getValue(kind)}"; walkOff()
    }

    /**
     * Runners already charged to an earlier pitcher keep that charge. A walk stays on the old
     * pitcher at three balls, or at two balls with fewer than two strikes: a 2-1 count keeps it,
     * 2-2 releases it. If the outgoing pitcher was the two-way designated hitter, the batting
     * order is left alone.
     */
    private fun changePitcher(pid: String) { require(game.fieldingTeam.players.any { it.id == pid }) { "投手不在可用名单中" }; require(pid != game.pitcher.id) { "该球员已是当前投手" }; val old = game.pitcher.id; game.bases.filterNotNull().forEach { game.runnerPitcherIDs.putIfAbsent(it, old) }; val expires = game.balls < 3 && (game.balls != 2 || game.strikes >= 2); game.walkResponsiblePitcherID = if (expires) null else (game.walkResponsiblePitcherID ?: old); val alreadyFielding = pid in game.fieldingPositions.values; val currentDH = if (game.isTop) game.homeDesignatedHitterID else game.awayDesignatedHitterID; val keepDHAndPitch = game.rules.twoWayEnabled && currentDH == old && !alreadyFielding; position(pid, 1); if (!alreadyFielding && !keepDHAndPitch) { val order = (if (game.isTop) game.homeOrder else game.awayOrder) ?: game.fieldingTeam.players.map { it.id }; val replaced = order.map { if (it == old) pid else it }; if (game.isTop) game.homeOrder = replaced else game.awayOrder = replaced; game.exitedPlayers = game.exitedPlayers + old }; if (alreadyFielding && game.rules.twoWayEnabled && currentDH == old) { if (game.isTop) game.homeDesignatedHitterID = null else game.awayDesignatedHitterID = null }; if (game.isTop) game.homePitcherID = pid else game.awayPitcherID = pid; notation = "PITCHER"; title = "换投 ${game.pitcher.name}" }
    /**
     * With two strikes, a later strikeout is charged to the first batter replaced in this count.
     */
    private fun replaceBatter(pid: String) { require(game.battingTeam.players.any { it.id == pid } && pid !in game.battingOrder && pid !in (if (game.isTop) game.awayPositions else game.homePositions).orEmpty().values) { "代打不在可用名单中或已在打序" }; val old = game.batter.id; if (game.strikes == 2) game.strikeoutResponsibleBatterID = game.strikeoutResponsibleBatterID ?: old; val order = game.battingOrder.toMutableList().also { it[game.batterIndex] = pid }; if (game.isTop) game.awayOrder = order else game.homeOrder = order; val positions = (if (game.isTop) game.awayPositions else game.homePositions) ?: defaultPositions(if (game.isTop) game.away else game.home); setTeamPositions(!game.isTop, positions.mapValues { if (it.value == old) pid else it.value }); replaceDH(old, pid, !game.isTop); game.exitedPlayers = game.exitedPlayers + old; notation = "BATTER"; title = "代打 ${game.batter.name}" }
    /**
     * The pinch runner takes over the replaced runner's responsible pitcher and any unearned or
     * automatic runner status.
     */
    private fun pinchRunner(base: Int, pid: String) { require(base in 1..3 && game.bases[base - 1] != null); require(pid in game.battingTeam.players.map { it.id } && pid !in game.battingOrder && pid !in (if (game.isTop) game.awayPositions else game.homePositions).orEmpty().values) { "代跑不在可用名单中" }; val index = base - 1; val old = game.bases[index]!!; val order = game.battingOrder.toMutableList().also { val p = it.indexOf(old); require(p >= 0); it[p] = pid }; if (game.isTop) game.awayOrder = order else game.homeOrder = order; val positions = (if (game.isTop) game.awayPositions else game.homePositions) ?: defaultPositions(if (game.isTop) game.away else game.home); setTeamPositions(!game.isTop, positions.mapValues { if (it.value == old) pid else it.value }); game.bases = game.bases.toMutableList().also { it[index] = pid }; game.runnerPitcherIDs[pid] = game.runnerPitcherIDs[old] ?: game.pitcher.id; if (old in game.unearnedRunnerIDs) game.unearnedRunnerIDs = game.unearnedRunnerIDs + pid; if (old in game.automaticRunnerIDs) { game.automaticRunnerIDs = game.automaticRunnerIDs - old; game.automaticRunnerIDs = game.automaticRunnerIDs + pid }; replaceDH(old, pid, !game.isTop); game.exitedPlayers = game.exitedPlayers + old; notation = "PINCH-RUNNER"; title = "代跑" }
    /**
     * Position 1 always determines that team's pitcher ID.
     */
    private fun setTeamPositions(home: Boolean, values: Map<Int, String>) { if (home) { game.homePositions = values; game.homePitcherID = values[1] } else { game.awayPositions = values; game.awayPitcherID = values[1] } }; private fun replaceDH(old: String, replacement: String, home: Boolean) { if (home && game.homeDesignatedHitterID == old) game.homeDesignatedHitterID = replacement; if (!home && game.awayDesignatedHitterID == old) game.awayDesignatedHitterID = replacement }
    /**
     * Defaults give positions 1..fielders to players in roster order.
     */
    private fun defaultPositions(t: Team) = t.players.take(game.rules.fielders).mapIndexed { i, p -> i + 1 to p.id }.toMap()
    /**
     * Moving a fielder into an occupied spot swaps the two players. If the mover had no spot, the
     * occupant leaves the map. A designated hitter who now fields any spot but pitcher loses the
     * designated hitter role.
     */
    private fun position(pid: String, position: Int) { require(position in 1..game.rules.fielders && game.fieldingTeam.players.any { it.id == pid }); val map = game.fieldingPositions.toMutableMap(); val oldPosition = map.entries.firstOrNull { it.value == pid }?.key; val occupied = map[position]; if (oldPosition != null && occupied != null) map[oldPosition] = occupied else oldPosition?.let { map.remove(it) }; map[position] = pid; if (game.isTop) { game.homePositions = map; game.homePitcherID = map[1] } else { game.awayPositions = map; game.awayPitcherID = map[1] }; val dh = if (game.isTop) game.homeDesignatedHitterID else game.awayDesignatedHitterID; if (dh in map.values && dh != map[1]) { if (game.isTop) game.homeDesignatedHitterID = null else game.awayDesignatedHitterID = null }; notation = "POSITION"; title = "守位调整" }

}
