package cc.soldera.core

class Session(
    private val game: Game,
    private val command: Command,
    private val id: String,
) {

    private var incomplete: Boolean = false

    private var notation: String = ""

    private var title: String = ""

    private var decisions: List<Decision>? = null

    private fun defensive(
        d: Fielding?,
        o: Outcome?,
        outs: Int,
    ) {
        if (d == null) return
        val fly =
            o in
                listOf(
                    Outcome.flyOut,
                    Outcome.lineOut,
                    Outcome.foulFlyOut,
                    Outcome.sacrificeFly,
                    Outcome.infieldFly,
                )

        // Without observed fielding data, assists and putouts are inferred from the throw route.
        val assists: List<Int> =
            if (command.observation?.fielding !=
                null
            ) {
                d.assists
            } else if (d.assists.isNotEmpty()) {
                d.assists
            } else if (d.status == "recorded" && outs > 0 && !fly) {
                // Without fielding data, every fielder on the throw route except the last gets one
                // assist, the last being the one who makes the putout. Route [6, 4, 3] gives
                // assists [6, 4]; distinct() keeps a fielder who handles the ball twice to one
                // assist.
                d.route.dropLast(1).distinct()
            } else {
                emptyList()
            }

        val putouts: List<Int> =
            if (command.observation?.fielding !=
                null
            ) {
                d.putouts
            } else if (d.putouts.isNotEmpty()) {
                d.putouts
            } else if (d.status == "recorded" && outs > 0 && d.route.isNotEmpty()) {
                if (fly) {
                    // On a caught fly the first fielder on the route makes the catch, so that
                    // fielder alone gets the putout.
                    listOf(d.route.first())
                } else {
                    // Otherwise the last `outs` fielders on the route get the putouts: route [6,
                    // 4, 3] with two outs gives [4, 3].
                    d.route.takeLast(outs)
                }
            } else {
                emptyList()
            }

        for (pos in assists) {
            game.fieldingPositions[pos]?.let { record ->
                field(record).assists += 1
            }
        }
        for (pos in putouts) {
            game.fieldingPositions[pos]?.let { record ->
                field(record).putouts += 1
            }
        }

        if (o == Outcome.doublePlay) {
            // toSet() credits each fielder on the route with at most one double play, even if they
            // touch the ball twice.
            for (pos in d.route.toSet()) {
                game.fieldingPositions[pos]?.let { record ->
                    field(record).doublePlays += 1
                }
            }
        }

        d.errorPosition?.let { pos ->
            game.fieldingPositions[pos]?.let { record ->
                field(record).errors += 1
                // The error counts against the fielding team, which is the home side in the top of
                // the inning.
                if (game.isTop) {
                    game.homeErrors += 1
                } else {
                    game.awayErrors += 1
                }
            }
        }
    }

    private fun runner(kind: String) {
        require(ScoringOptions.runnerAllowed(game.rules.mode, kind)) { "此模式不适用该跑垒事件" }
        val steals = listOf("stolenBase", "doubleSteal", "delayedSteal")
        val nozero = steals + listOf(
            "relayAdvance", "defensiveErrorAdvance", "wildPitch",
            "passedBall", "uncertainLooseBall", "balk"
        )
        if ((game.rules.mode == GameMode.slowPitch && (steals + "leftEarly").contains(kind)) ||
            (game.rules.mode == GameMode.coachPitch &&
                (steals + listOf(
                    "caughtStealing", "leftEarly", "wildPitch",
                    "passedBall", "uncertainLooseBall", "balk"
                )).contains(kind))
        ) {
            require(false) { "此模式不适用该跑垒事件" }
        }
        val evt = kind
        val after = command.decisions ?: MatchEngine.suggestedRunner(game, evt)
        require(after.isNotEmpty()) { "没有跑者变化" }
        validate(after, false)
        var res = resolve(after)
        // Runs scored on a play that ends the inning need an explicit timing decision.
        if (game.outs + res.second >= 3 && res.first.isNotEmpty() && !nozero.contains(evt)
            && evt != "forceOut" && command.timingRunCounts == null
        ) {
            require(false) { "请确认得分与第三出局的先后" }
        }
        // A force out that ends the inning never scores runs, and an explicit timing answer of
        // false drops them too. The outs are still registered.
        if ((evt == "forceOut" && game.outs + res.second >= 3) ||
            command.timingRunCounts == false
        ) {
            res = Pair(emptyList(), res.second)
        }
        if (evt in steals) {
            // Runners with destination 0 or -1 get no stolen base. Caught stealing below counts
            // exactly the -1 runners.
            for (d in after.filter { it.destination != 0 && it.destination != -1 }) {
                bat(d.playerID).stolenBases += 1
            }
        }
        if (evt == "caughtStealing") {
            for (d in after.filter { it.destination == -1 }) {
                bat(d.playerID).caughtStealing += 1
            }
        }
        if (evt == "wildPitch") {
            pit(game.pitcher.id).wildPitches += 1
        }

        // Runs scoring on a passed ball or an uncertain loose ball are credited as unearned.
        credit(res, earned = evt !in listOf("passedBall", "uncertainLooseBall"))
        this.decisions = after
        this.notation = evt
        this.title = ScoringOptions.runnerEvents.getValue(evt)
        this.incomplete = evt in listOf("uncertainLooseBall", "defensiveErrorAdvance")
        walkOff()
        registerOuts(res.second)
    }

    private fun adjudication(r: Ruling) {
        val code = checkNotNull(command.runnerKind) { "请选择判罚" }
        require(code in ScoringOptions.violations) { "此模式不适用该判罚" }
        require(!(game.rules.mode == GameMode.coachPitch &&
                code in listOf(
                    "balk",
                    "quickPitch",
                    "illegalPitch",
                    "foreignSubstance",
                ))) { "此模式不适用该判罚" }
        require(r.previousPlay in listOf("notApplicable", "keep", "cancel")) { "判罚选项无效" }
        require(r.plateAppearance in listOf("continueAtBat", "batterOut", "batterFirst")) { "判罚选项无效" }
        require(
            r.battingCredit in
                listOf("none", "single", "double", "triple", "homeRun", "sacrifice", "reachedOnError"),
        )
        val after = checkNotNull(command.decisions) { "请核对判罚后的跑者" }
        validate(after, r.plateAppearance != "continueAtBat")
        val scoring = after.count { it.destination == 4 }
        // Scoring automatic runners are excluded from the earned-run ceiling. With three runs, one
        // of them by an automatic runner, at most two can be earned.
        val earned = after.count { it.destination == 4 && it.playerID in game.automaticRunnerIDs }
        require(r.runsBattedIn in 0..scoring && r.earnedRuns in 0..(scoring - earned)) { "打点或自责分超过本次有效得分" }
        if (r.battingCredit != "none") {
            require(r.plateAppearance != "continueAtBat") { "打席继续时不能记入最终打击结果" }
        }
        val newHit = r.battingCredit in listOf("single", "double", "triple", "homeRun")
        val batter = after.firstOrNull { it.origin == 0 }
        if (newHit) require(batter == null || batter.destination != -1) { "打者被判出局时不能记为安打" }
        if (r.battingCredit == "homeRun") {
            require(batter != null && batter.destination == 4) { "本垒打要求打者得分" }
        }
        if (r.battingCredit == "reachedOnError") {
            require(r.errorPlayerID in game.fieldingPositions.values) { "请选择场上失误责任人" }
        }
        val batterID = game.batter.id
        var res = resolve(after)
        // When the batter is called out for the third out, no runs count.
        if (r.plateAppearance == "batterOut" && game.outs + res.second >= 3) {
            res = Pair(emptyList(), res.second)
        }
        if (r.plateAppearance != "continueAtBat") {
            val b = bat(batterID)
            b.plateAppearances += 1
            if (r.countsAsAtBat) b.atBats += 1
            pit(game.pitcher.id).battersFaced += 1
        }
        if (newHit) {
            val b = bat(batterID)
            b.hits += 1
            when (r.battingCredit) {
                "double" -> b.doubles += 1
                "triple" -> b.triples += 1
                "homeRun" -> b.homeRuns += 1
            }
            pit(game.pitcher.id).hits += 1
            if (game.isTop) game.awayHits += 1 else game.homeHits += 1
        } else if (r.battingCredit == "sacrifice") {
            bat(batterID).sacrifices += 1
        } else if (r.battingCredit == "reachedOnError") {
            val fielder = r.errorPlayerID!!
            field(fielder).errors += 1
            if (game.isTop) game.homeErrors += 1 else game.awayErrors += 1
        }
        // RBIs are capped at the runs still counted after a third-out wipe.
        val charged = minOf(r.runsBattedIn, res.first.size)
        bat(batterID).runsBattedIn += charged
        credit(res, earned = false)
        // Earned runs are added here rather than by credit(), capped by the runs counted minus
        // automatic runners. The floor of zero covers a wipe that leaves fewer runs than that.
        pit(game.pitcher.id).earnedRuns += minOf(r.earnedRuns, (res.first.size - earned).coerceAtLeast(0))
        decisions = after
        notation = "RULING"
        title = "裁判最终宣判 · " + ScoringOptions.violations.getValue(code)
        incomplete = !r.isFinal
        // The batting order moves on only when the plate appearance ends.
        if (r.plateAppearance != "continueAtBat") advance()
        walkOff()
        registerOuts(res.second)
    }

}
