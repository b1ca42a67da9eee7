package cc.soldera.core

class Session(val game: Game, private val command: Command) {
    var incomplete: Boolean = false
    var outcome: Outcome = Outcome.other
    var notation: String = ""
    var title: String = ""

    /**
     * Captured when the session is built, so the title names the batter who came to the plate even
     * though `advance()` moves `game.batter` on afterwards.
     */
    private val oldBatter: Player = game.batter
    var decisions: List<Decision> = emptyList()

    /** 记录本次打席结果 */
    private fun play(result: Outcome) {
        command.observation?.validate(game.rules)

        // Decisions supplied in the command take priority; the engine's suggestion is used only
        // when none are given.
        var list = command.decisions ?: MatchEngine.suggested(game, result)
        validate(list, true)

        if (game.rules.mode == GameMode.slowPitch && result == Outcome.sacrificeBunt) {
            throw IllegalArgumentException("成人慢垒不适用触击")
        }

        when (result) {
            Outcome.infieldFly -> {
                require(game.outs < 2 && game.bases[0] != null && game.bases[1] != null) {"内野高飞必死需一二垒有人且不足两出局"}
            }
            Outcome.doublePlay -> {
                require(game.outs <= 1 && game.bases.any { it != null }) {"当前局面无法双杀"}
            }
            Outcome.triplePlay -> {
                require(game.outs == 0 && game.bases.count { it != null } >= 2) {"当前局面无法三杀"}
            }
            Outcome.sacrificeFly -> {
                require(game.outs < 2 && game.bases[2] != null) {"牺牲高飞需三垒有人且不足两出局"}
            }
            Outcome.sacrificeBunt -> {
                require(game.outs < 2 && game.bases.any { it != null }) {"当前局面无法牺牲触击"}
            }
            else -> {}
        }

        val observation = command.observation
        val fielding = observation?.fielding
        if (fielding != null) {
            require (observation?.precision != "unknown" && fielding.status in listOf("recorded", "pending", "noFielding")) 

            if (fielding.status == "noFielding" && result != Outcome.homeRun) {
                require(false) 
            }
            if (result == Outcome.error && fielding.status != "pending" && fielding.errorPosition == null) {
                throw IllegalArgumentException("请确认失误责任")
            }
        }

        // A destination of -1 marks a runner put out, so this is the number of outs the play
        // records.
        val recordedCount = list.count { it.destination == -1 }

        if (fielding != null) {
            if (result == Outcome.doublePlay) {
                require(recordedCount == 2) {"双杀必须确认两个实际出局"}
            }
            if (result == Outcome.triplePlay) {
                require(recordedCount == 3) {"三杀必须确认三个实际出局"}
            }
            if (result in listOf(Outcome.groundOut, Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.infieldFly, Outcome.sacrificeBunt, Outcome.sacrificeFly, Outcome.pendingOut)) {
                require(list.any { it.origin == 0 && it.destination == -1 }) {"该结果要求打者出局"}
            }
            for (d in list) {
                require(d.cause in ScoringOptions.causes.keys) 
                if (d.cause in listOf("relay", "error", "tag", "appeal") && d.destination != 0) {
                    val f = d.fielding ?: run {
                        check(d.route.isNotEmpty()) {"请补充跑垒处理路线或标记待补"}
                        Fielding(d.route, errorPosition = d.errorPosition)
                    }
                    f.validate(game.rules)
                    require(f.status != "noFielding")

                    if (d.cause == "error" && f.status != "pending") {
                        require(f.errorPosition != null) {"请选择跑垒失误责任人"}
                    }
                }
            }
        }

        val outsBefore = game.outs
        // Example: one out before plus two recorded outs gives 3, so this play ends the
        // half-inning.
        val lastOutByResult = (outsBefore + recordedCount) >= 3

        // Runs scoring on the play that makes the third out need their order settled against that
        // out, unless the batter made it with two out already.
        if (lastOutByResult && list.any { it.destination == 4 }) {
            val timingConfirmed = if (fielding != null) {
                (outsBefore == 2 && list.any { it.origin == 0 && it.destination == -1 })
            } else {
                result != Outcome.runnerTagOut
            }
            
            if (!timingConfirmed) {
                require(command.timingRunCounts != null) { "请确认得分和第三出局的先后" }
            }
        }

        val batter = game.batter
        val pitcher = game.pitcher
        game.totalPitches++
        game.appearancePitches++
        
        val bline = bat(batter.id)
        bline.plateAppearances++
        val pline = pit(pitcher.id)
        pline.battersFaced++
        pline.pitches++
        pline.strikes++

        if (result.isHit) {
            bline.atBats++
            bline.hits++
            pit(pitcher.id).hits++
            if (result == Outcome.double_) bline.doubles++
            if (result == Outcome.triple) bline.triples++
            if (result == Outcome.homeRun) bline.homeRuns++
            if (game.isTop) game.awayHits++ else game.homeHits++
        } else if (result in listOf(Outcome.sacrificeBunt, Outcome.sacrificeFly)) {
            bline.sacrifices++
        } else if (result != Outcome.other) {
            bline.atBats++
        }

        for (d in list) {
            if (d.cause == "error" && d.destination != 0) {
                // Runners who reach or advance on an error are tracked as unearned.
                game.unearnedRunnerIDs = game.unearnedRunnerIDs + d.playerID
            }
        }

        val hasError = (result == Outcome.error)
        var scoring = resolve(list, error = hasError)

        // On a fielder's choice where the batter reaches and a runner is put out, the batter takes
        // over that runner's charged pitcher and unearned status.
        if (result == Outcome.fieldersChoice && list.any { it.origin == 0 && it.destination != -1 }) {
            val outRunner = list.find { it.origin > 0 && it.destination == -1 }
            if (outRunner != null) {
                val pid = game.runnerPitcherIDs[outRunner.playerID]
                if (pid != null) game.runnerPitcherIDs[batter.id] = pid
                
                if (game.unearnedRunnerIDs.contains(outRunner.playerID)) {
                    game.unearnedRunnerIDs = game.unearnedRunnerIDs + batter.id
                }
            }
        }

        var mustKeepRuns = false

        if (lastOutByResult) {
            // When the batter makes the third out, no run counts. The same holds for force-type
            // outs entered without fielding detail.
            if (game.outs == 2 && list.any { it.origin == 0 && it.destination == -1 }) {
                scoring = Pair(emptyList(), scoring.second)
                mustKeepRuns = true
            } else if (fielding == null && result in listOf(Outcome.groundOut, Outcome.fieldersChoice, Outcome.doublePlay, Outcome.triplePlay, Outcome.pendingOut)) {
                scoring = Pair(emptyList(), scoring.second)
                mustKeepRuns = true
            }
        }

        // An explicit false for timing drops the runs unless the branch above already settled
        // them.
        if (!mustKeepRuns && command.timingRunCounts == false) {
            scoring = Pair(emptyList(), scoring.second)
        }

        if (result !in listOf(Outcome.error, Outcome.pendingOut, Outcome.pending, Outcome.other)) {
            val prevRBI = bline.runsBattedIn
            // Runs scoring through relay, error, award or pending decisions add no RBI.
            val countedRuns = scoring.first.count { id ->
                val cause = list.first { it.playerID == id }.cause
                cause !in listOf("relay", "error", "award", "pending")
            }
            bline.runsBattedIn = prevRBI + countedRuns
        }

        credit(scoring, result !in listOf(Outcome.error, Outcome.pendingOut, Outcome.pending))

        val normalizedFielding = if (fielding != null) {
            val pending = list.filter { it.destination == -1 && it.fielding?.status == "recorded" }
            // Outs not covered by runners' own recorded fielding fall to the team route. Example:
            // 2 outs with 1 recorded runner gives 1.
            val teamReferenced = (scoring.second - pending.size).coerceAtLeast(0)
            
            val isFlyOut = (result in listOf(Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.sacrificeFly, Outcome.infieldFly))
            
            val teamPutouts = if (fielding.status == "recorded" && teamReferenced > 0) {
                // A fly out credits the putout to the first fielder in the route. Otherwise the
                // last teamReferenced fielders get putouts and the earlier ones get assists.
                if (isFlyOut) fielding.route.take(1) else fielding.route.takeLast(teamReferenced)
            } else emptyList()
            
            val teamAssists = if (fielding.status == "recorded" && teamReferenced > 0 && !isFlyOut) {
                fielding.route.dropLast(1)
            } else emptyList()

            val psPutouts = pending.map { it.fielding!!.route.last() }
            val psAssists = pending.flatMap { it.fielding!!.route.dropLast(1) }

            fielding.copy(
                assists = (teamAssists + psAssists).distinct(),
                putouts = (teamPutouts + psPutouts)
            )
        } else command.fielding

        defensive(normalizedFielding, result, scoring.second)

        if (result == Outcome.error && fielding != null && normalizedFielding?.errorPosition == null) {
            // An error with no responsible position is still charged to the fielding side: the
            // home team in the top half.
            if (game.isTop) game.homeErrors++ else game.awayErrors++
        }

        val extraErrorPositions = list.mapNotNull { d ->
            if (d.cause == "error" && d.destination != 0) d.fielding?.errorPosition ?: d.errorPosition else null
        }.toSet()
        
        // Runner errors are charged separately with zero outs, skipping the position already
        // charged by the main play.
        for (pos in extraErrorPositions) {
            if (normalizedFielding?.errorPosition != pos) {
                defensive(Fielding(status = "pending", errorPosition = pos), Outcome.error, 0)
            }
        }

        this.decisions = list
        this.outcome = result
        this.notation = result.notation
        this.title = oldBatter.name + " · " + result.title
        
        this.incomplete =
            if (result in listOf(Outcome.other, Outcome.pendingOut, Outcome.pending)) true
            else if (fielding?.status == "pending") true
            else list.any { it.cause == "pending" || it.fielding?.status == "pending" }

        walkOff()

        advance()
        registerOuts(scoring.second)
    }
}
