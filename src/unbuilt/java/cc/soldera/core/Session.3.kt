package cc.soldera.core

// This file holds part of the Session class: the handling of a single pitch and its result,
// strikeouts, walks and hit-by-pitch, the advance of the lineup and runners, and the crediting of runs.
// Members declared in other parts and used here:
//   private fun bat(pid: String): BattingLine
//   private fun pit(pid: String): PitchingLine
//   private fun registerOuts(n: Int)
//   private fun walkOff()
class Session {
    private val game: Game
    private val oldPitcher: Player
    private var notation: String
    private var title: String
    private var decisions: List<Decision>

    private fun pitch(kind: PitchAction, pitchCount: Boolean) {
        if (pitchCount) {
            game.totalPitches += 1
            game.appearancePitches += 1
            val pitches = pit(game.pitcher.id)
            pitches.pitches += 1
            if (kind != PitchAction.ball) pitches.strikes += 1
        }
        title = "${game.batter.name} · ${kind.title}"
        notation = when (kind) {
            PitchAction.ball -> "B"
            PitchAction.calledStrike -> "C"
            PitchAction.swingingStrike -> "S"
            PitchAction.foul -> "F"
        }
        when (kind) {
            PitchAction.ball -> {
                // In coach-pitch mode balls are never counted, so four balls cannot end an
                // appearance there.
                if (game.rules.mode != GameMode.coachPitch) game.balls += 1
                if (game.balls >= 4) award("BB")
            }
            PitchAction.calledStrike, PitchAction.swingingStrike -> {
                game.strikes += 1
                if (game.strikes >= 3) strikeout(if (kind == PitchAction.swingingStrike) "K" else "\ua4d8")
            }
            PitchAction.foul -> when {
                // A foul adds a strike only below two strikes. With two strikes it ends the
                // appearance only in slow-pitch mode, and otherwise changes nothing.
                game.strikes < 2 -> game.strikes += 1

                game.rules.mode == GameMode.slowPitch -> when {
                    // With one extra foul allowed, the first two-strike foul sets the flag and the
                    // next one is a strikeout.
                    !game.rules.oneExtraFoul || game.extraFoulUsed -> strikeout("K-F")

                    else -> game.extraFoulUsed = true
                }
            }
        }
        // The notation keeps one of these four letters only if award or strikeout did not replace
        // it, so the coach-pitch limit is checked only while the appearance is still open.
        if (notation in listOf("B", "C", "S", "F")) coachLimit()
    }

    private fun coachLimit() {
        if (game.rules.mode == GameMode.coachPitch && game.appearancePitches >= game.rules.coachPitchLimit) {
            val batter = bat(game.batter.id)
            batter.plateAppearances += 1
            batter.atBats += 1
            notation = "PITCH-LIMIT"
            title = "规定投球数用尽，打者出局（不记三振）"
            advance()
            registerOuts(1)
        }
    }

    private fun strikeout(note: String) {
        // A set responsible batter takes the strikeout line, while the title still names the
        // current batter.
        val batterID = game.strikeoutResponsibleBatterID ?: game.batter.id
        val batter = bat(batterID)
        batter.plateAppearances += 1
        batter.atBats += 1
        batter.strikeouts += 1
        val pitcherStats = pit(game.pitcher.id)
        pitcherStats.battersFaced += 1
        pitcherStats.strikeouts += 1
        notation = note
        title = "${game.batter.name} · 三振出局"
        advance()
        registerOuts(1)
    }

    private fun award(note: String, hbp: Boolean = false) {
        // A hit-by-pitch is always charged to the current pitcher. Only a walk honours the
        // responsible-pitcher override.
        val pitcherID = if (hbp) game.pitcher.id else game.walkResponsiblePitcherID ?: game.pitcher.id
        val batter = bat(game.batter.id)
        batter.plateAppearances += 1
        if (hbp) batter.hitByPitch += 1 else batter.walks += 1
        val pitcherStats = pit(pitcherID)
        pitcherStats.battersFaced += 1
        if (hbp) pitcherStats.hitByPitch += 1 else pitcherStats.walks += 1

        // Runners are resolved before advance() because resolve() reads the current batter and
        // pitcher, which advance() moves on.
        val decisions = MatchEngine.forced(game)
        val result = resolve(decisions, pitcherID)
        // Runs batted in count only the runs resolve() returns after the remainingRuns cap.
        bat(game.batter.id).runsBattedIn += result.first.size
        credit(result, earned = true)
        this.decisions = decisions
        notation = note
        title = "${game.batter.name} · ${if (hbp) "触身球" else "保送"}"
        walkOff()
        advance()
    }

    private fun advance() {
        game.walkResponsiblePitcherID = null
        game.strikeoutResponsibleBatterID = null
        // The index wraps to the top of the order, so with 9 hitters index 8 becomes 0.
        if (game.isTop) game.awayBatterIndex = (game.awayBatterIndex + 1) % game.battingOrder.size
        else game.homeBatterIndex = (game.homeBatterIndex + 1) % game.battingOrder.size
        game.balls = game.rules.initialBalls
        game.strikes = game.rules.initialStrikes
        game.appearancePitches = 0
        game.extraFoulUsed = false
    }

    private fun validate(
        decisions: List<Decision>,
        includeBatter: Boolean,
        allowUnknownBaseoutRunners: Boolean = false
    ) {
        require(decisions.map { it.playerID }.distinct().size == decisions.size) { "同一球员不能出现两次" }
        if (!allowUnknownBaseoutRunners) {
            val runners = decisions.filter { it.origin > 0 }
            // The runners named must be exactly the players now on base.
            require(runners.map { it.playerID }.toSet() == game.bases.filterNotNull().toSet()) { "跑者名单与局面不一致" }
            require(runners.all { decision ->
                decision.origin in 1..3 && game.bases[decision.origin - 1] == decision.playerID &&
                    (decision.destination in listOf(-1, 0, 4) || decision.destination in (decision.origin + 1)..3)
            }) { "跑者起点或去向无效" }
            val batterDecisions = decisions.filter { it.origin == 0 }
            require(
                if (includeBatter) batterDecisions.size == 1 &&
                        batterDecisions[0].playerID == game.batter.id &&
                        batterDecisions[0].destination in listOf(-1, 1, 2, 3, 4)
                else batterDecisions.isEmpty()
            ) { "打者结果与当前棒次不一致" }
        } else {
            require(
                decisions.all { decision ->
                    game.battingTeam.players.any { player -> player.id == decision.playerID }
                }
            )
        }
        // A holding runner keeps his origin base. A batter with destination 0 occupies nothing.
        val occupied = decisions.mapNotNull {
            if (it.destination in 1..3) it.destination
            else if (it.destination == 0 && it.origin > 0) it.origin
            else null
        }
        require(occupied.distinct().size == occupied.size) { "同一垒位不能站两名跑者" }
        require(game.outs + decisions.count { it.destination == -1 } <= 3) { "超过三个出局" }
    }

    private fun resolve(
        decisions: List<Decision>,
        batterPitcher: String = game.pitcher.id,
        unearnedBatter: Boolean = false
    ): Pair<List<String>, Int> {
        game.unearnedRunnerIDs = game.unearnedRunnerIDs + game.automaticRunnerIDs
        // A runner who has no charged pitcher yet is charged to the current pitcher.
        game.bases.filterNotNull().forEach { game.runnerPitcherIDs.putIfAbsent(it, game.pitcher.id) }
        val next = MutableList<String?>(3) { null }
        val runs = ArrayList<String>()
        var outs = 0
        decisions.forEach { decision ->
            if (decision.origin == 0) {
                game.runnerPitcherIDs[decision.playerID] = batterPitcher
                game.unearnedRunnerIDs = game.unearnedRunnerIDs - decision.playerID
                if (unearnedBatter) game.unearnedRunnerIDs = game.unearnedRunnerIDs + decision.playerID
            }
            when (decision.destination) {
                -1 -> {
                    outs += 1
                    game.automaticRunnerIDs = game.automaticRunnerIDs - decision.playerID
                }
                4 -> {
                    runs.add(decision.playerID)
                    game.automaticRunnerIDs = game.automaticRunnerIDs - decision.playerID
                }
                0 -> if (decision.origin > 0) next[decision.origin - 1] = decision.playerID
                else -> next[decision.destination - 1] = decision.playerID
            }
        }
        game.bases = next
        // Bases are already updated, but scored runs are cut to remainingRuns. With a cap of 1 and
        // two runners scoring, only the first is returned.
        return runs.take(game.remainingRuns) to outs
    }

    private fun credit(result: Pair<List<String>, Int>, earned: Boolean) {
        val runs = result.first
        if (game.isTop) {
            game.awayRuns += runs.size
            game.awayRunsByInning = addInning(game.awayRunsByInning, runs.size)
        } else {
            game.homeRuns += runs.size
            game.homeRunsByInning = addInning(game.homeRunsByInning, runs.size)
        }
        runs.forEach { id ->
            bat(id).runs += 1
            // A runner with no charged pitcher falls back to oldPitcher.
            val pitcherID = game.runnerPitcherIDs[id] ?: oldPitcher.id
            pit(pitcherID).runs += 1
            if (earned && id !in game.unearnedRunnerIDs && id !in game.automaticRunnerIDs) {
                pit(pitcherID).earnedRuns += 1
            }
        }
    }

    private fun addInning(list: List<Int>, runs: Int): List<Int> {
        val result = list.toMutableList()
        // Missing innings are padded with zeros. For inning 3, [1] becomes [1, 0, 0] before the
        // runs are added.
        while (result.size < game.inning) result.add(0)
        result[game.inning - 1] += runs
        return result
    }

}
