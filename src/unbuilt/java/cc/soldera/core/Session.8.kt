package cc.soldera.core

import kotlin.ranges.coerceAtLeast

class Session(
    private val g: Game,
    private val c: Command,
    private val before: Situation
) {
    private var notation: String? = null
    private var title: String? = null
    private var decisions: List<Decision> = emptyList()
    private val participants = mutableListOf<Participant>()

    /** 同时替换两名守备球员：替补接过所选守位与原球员的棒次。 */
    private fun doubleSwitch() {
        val playerID = c.playerID ?: error("请选择第一名退场球员")
        val secondPlayerID = c.secondPlayerID ?: error("请选择第二名退场球员")
        val replacementID = c.replacementID ?: error("请选择第一名替补")
        val secondReplacementID = c.secondReplacementID ?: error("请选择第二名替补")
        val position = c.position ?: error("请选择守位")
        val secondPosition = c.secondPosition ?: error("请选择守位")
        val positions = g.fieldingPositions
        // 守备方的棒次；未排棒次时按球员名单顺序
        val order = if (g.isTop) {
            g.homeOrder ?: g.home.players.map { it.id }
        } else {
            g.awayOrder ?: g.away.players.map { it.id }
        }
        // With a DH in use the batting order is not the fielding lineup, so swapping order slots
        // for fielders would be wrong. This case is refused here.
        require((if (g.isTop) g.homeDesignatedHitterID else g.awayDesignatedHitterID) == null) {
            "启用 DH 时请先处理 DH／投手关系"
        }
        require(
            playerID != secondPlayerID && replacementID != secondReplacementID &&
                playerID in positions.values && secondPlayerID in positions.values &&
                replacementID !in positions.values && secondReplacementID !in positions.values &&
                replacementID !in order && secondReplacementID !in order &&
                g.fieldingTeam.players.any { it.id == replacementID } &&
                g.fieldingTeam.players.any { it.id == secondReplacementID } &&
                position != secondPosition && position in positions && secondPosition in positions
        ) { "请核对两名退场球员、替补与守位" }
        // Chosen positions must be free once both exiting players are removed. Otherwise the map
        // merge below would silently replace another fielder.
        require(
            positions.filterValues { it != playerID && it != secondPlayerID }.keys
                .none { it == position || it == secondPosition }
        ) { "所选守位仍由其他球员占用" }
        // The right-hand map wins on key clashes. Because the two positions differ, both
        // replacements survive.
        val newPositions = positions.filterValues { it != playerID && it != secondPlayerID } +
            mapOf(position to replacementID, secondPosition to secondReplacementID)
        val newOrder = order.map {
            when (it) {
                playerID -> replacementID
                secondPlayerID -> secondReplacementID
                else -> it
            }
        }
        setTeamPositions(g.isTop, newPositions)
        if (g.isTop) {
            g.homeOrder = newOrder
            // The pitcher is re-read from key 1 of the new map, so it follows whoever now holds
            // that key, or becomes null if nobody does.
            g.homePitcherID = newPositions[1]
        } else {
            g.awayOrder = newOrder
            g.awayPitcherID = newPositions[1]
        }
        g.exitedPlayers = g.exitedPlayers + setOf(playerID, secondPlayerID)
        notation = "DS"
        title = "双重换人：${g.fieldingTeam.players.first { it.id == replacementID }.name}、" +
            "${g.fieldingTeam.players.first { it.id == secondReplacementID }.name}上场"
    }

    /** 复核一条待确认记录；原结果未定时按正式结果补记统计。 */
    private fun review() {
        // Only entries still marked incomplete match. A reviewed entry gets incomplete = false, so
        // it cannot be reviewed twice.
        val index = g.entries.indexOfFirst { it.id == c.eventID && it.incomplete }
        require(index >= 0 && c.text.isNotBlank()) { "请选择待确认事件并填写复核说明" }
        val entry = g.entries[index]

        fun PitchEntry.withReview(
            text: String,
            notation: String,
            outcome: Outcome,
            note: String,
            at: Long
        ) = copy(
            note = text,
            notation = notation,
            outcome = outcome,
            incomplete = false,
            reviewNote = note,
            reviewedAt = at
        )
        val result = c.outcome
        // Statistics are credited only when the original outcome was unresolved. Otherwise only
        // the text, notation, outcome and review fields change.
        if (entry.outcome in listOf(Outcome.pending, Outcome.pendingOut, Outcome.other)) {
            require(result != null && result !in listOf(
                    Outcome.pending,
                    Outcome.pendingOut,
                    Outcome.other
                )
            ) { "请选择正式击球结果" }
            val firstBase = entry.decisions.find { it.origin == 0 }?.destination
                ?: error("原事件缺少打者去向")
            // The decision with origin 0 is the batter's, and destination -1 means the batter was
            // out.
            val outs = firstBase == -1
            require(!(result.isHit() || result in listOf(
                    Outcome.error,
                    Outcome.fieldersChoice
                )) || !outs
            ) { "原打者已出局，请先修正历史局面" }
            require(result !in listOf(
                    Outcome.groundOut,
                    Outcome.flyOut,
                    Outcome.lineOut,
                    Outcome.foulFlyOut,
                    Outcome.infieldFly,
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                ) || outs
            ) { "原打者安全上垒，请先修正历史局面" }
            require(result != Outcome.homeRun || firstBase == 4)
            val batter = entry.batterID ?: error("缺少原打者")
            val pitcher = entry.pitcherID
            val line = bat(batter)
            // An at-bat is added only when the original outcome was `other`, and never for a
            // sacrifice.
            if (entry.outcome == Outcome.other && result !in listOf(
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                )
            ) line.atBats++
            if (result.isHit()) {
                line.hits++
                if (result == Outcome.double_) line.doubles++
                if (result == Outcome.triple) line.triples++
                if (result == Outcome.homeRun) line.homeRuns++
                if (entry.isTop) g.awayHits++ else g.homeHits++
                pitcher?.let { pit(it).hits++ }
            }
            if (result in listOf(
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                )
            ) {
                // A sacrifice removes one at-bat, floored at zero so the count never goes
                // negative.
                line.atBats = (line.atBats - 1).coerceAtLeast(0)
                line.sacrifices++
            }
            // An error is charged to a fielder who took part in the play. It earns no RBI and no
            // earned runs.
            if (result == Outcome.error) {
                val owner = c.playerID ?: error("请选择当时的失误责任人")
                require(entry.participants.any { it.playerID == owner })
                field(owner).errors++
                if (entry.isTop) g.homeErrors++ else g.awayErrors++
            } else {
                // Added runs are total score after minus before, with a missing snapshot counted
                // as 0. Example: before 2+1, after 3+2 gives 2.
                val added =
                    ((entry.after?.awayScore ?: 0) + (entry.after?.homeScore ?: 0) - ((entry.before?.awayScore
                        ?: 0) + (entry.before?.homeScore ?: 0))).coerceAtLeast(0)
                line.runsBattedIn += added
                // Only the first `added` runners reaching destination 4 count. Unearned and
                // automatic runners are then dropped, and each remaining run goes to the runner's
                // owner, else to the entry's pitcher.
                val scored = entry.decisions.filter { it.destination == 4 }.take(added).filter {
                    it.playerID !in entry.unearnedBefore && it.playerID !in entry.automaticBefore
                }
                scored.forEach { runner ->
                    val owner = entry.runnerOwnersBefore[runner.playerID] ?: pitcher
                    owner?.let { pit(it).earnedRuns++ }
                }
            }
        }
        g.entries = g.entries.toMutableList().also {
            it[index] = entry.withReview(
                c.text,
                result?.notation ?: entry.notation,
                result ?: entry.outcome,
                c.reviewNote ?: c.text,
                c.at
            )
        }
        notation = "REVIEW"
        title = "待确认记录已复核：${c.text}"
    }

    /** 直接修正局面，并把此前的过程与统计标记为待确认。 */
    private fun situation(value: Situation) {
        require(
            value.inning >= 1 && value.balls in 0..3 && value.strikes in 0..2 && value.outs in 0..2 && value.awayScore >= 0 && value.homeScore >= 0
        )
        // 把逐局得分调整到新的总分：多出的记入当前局，不足的从最近的局依次扣减。
        fun score(current: List<Int>, total: Int): List<Int> {
            // Example: [1,0,2] in inning 3 with total 1 trims the last inning to give [1,0,0].
            // With total 5 the third inning becomes 4.
            val result = current.toMutableList()
            while (result.size < g.inning) result += 0
            var delta = total - result.sum()
            if (delta >= 0) {
                val inning = g.inning - 1
                result[inning] = result[inning] + delta
            } else {
                var index = result.size - 1
                while (delta < 0 && index >= 0) {
                    val take = minOf(result[index], -delta)
                    result[index] = result[index] - take
                    delta += take
                    index--
                }
            }
            return result
        }
        // This must run before score(), which pads and credits by g.inning.
        g.inning = value.inning
        g.isTop = value.isTop
        g.balls = value.balls
        g.strikes = value.strikes
        g.outs = value.outs
        g.bases = value.bases
        // isTop is already updated, so this is the new batting side's order.
        val size = g.battingOrder.size
        require(value.batterIndex in 0 until size)
        if (g.isTop) g.awayBatterIndex = value.batterIndex else g.homeBatterIndex =
            value.batterIndex
        g.awayRunsByInning = score(g.awayRunsByInning, value.awayScore)
        g.homeRunsByInning = score(g.homeRunsByInning, value.homeScore)
        g.awayRuns = value.awayScore
        g.homeRuns = value.homeScore
        require(g.bases.filterNotNull().all { it in g.battingOrder }) { "跑者必须属于当前进攻阵容" }
        value.pitcherID?.let {
            require(it in g.fieldingPositions.values) {
                "当前投手必须是实际在场的守备球员"
            }
            if (g.isTop) g.homePitcherID = it else g.awayPitcherID = it
        }
        // The earlier play-by-play and statistics no longer match the corrected situation.
        g.incompletePrefix = true
        g.statisticsIncomplete = true
        notation = "CORRECTION"
        title = "局面修正，过程待确认"
    }
}
