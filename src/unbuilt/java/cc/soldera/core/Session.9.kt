package cc.soldera.core

import kotlin.ranges.coerceAtLeast

class Session(
    private val game: Game,
    private val command: Command,
) {
    private var notation: String? = null
    private var title: String? = null

    private fun registerOuts(n: Int) {
        // Clamps so outs never pass three: with 2 outs and n = 2 only 1 is added, and a negative n
        // adds none.
        val outsAdded = n.coerceAtMost(3 - game.outs).coerceAtLeast(0)
        val line = pit(game.pitcher.id)
        line.outsRecorded += outsAdded
        game.outs += outsAdded
        if (game.outs >= 3) {
            endHalf()
        }
    }

    private fun endHalf() {
        game.appearancePitches = 0
        val regulation = game.rules.regulationInnings
        // From the last regulation inning on, the half stops for a decision after any bottom half,
        // or after a top half with home leading.
        if (regulation != null && game.inning >= regulation && (!game.isTop || game.homeRuns > game.awayRuns)) {
            game.pendingDecision = "regulationHalf"
            game.halfEndedAwaitingDecision = true
            return
        }
        switchHalf()
    }

    private fun switchHalf() {
        game.outs = 0
        game.balls = game.rules.initialBalls
        game.strikes = game.rules.initialStrikes
        game.extraFoulUsed = false
        game.bases = listOf(null, null, null)
        game.automaticRunnerIDs = emptySet()
        game.runnerPitcherIDs.clear()
        game.unearnedRunnerIDs = emptySet()
        game.walkResponsiblePitcherID = null
        game.strikeoutResponsibleBatterID = null
        game.pendingDecision = null
        game.halfEndedAwaitingDecision = false
        game.isTop = !game.isTop
        if (game.isTop) game.inning += 1
        // Pads both per-inning lists so the new inning has a slot.
        while (game.homeRunsByInning.size < game.inning) {
            game.homeRunsByInning += 0
            game.awayRunsByInning += 0
        }
        game.appearancePitches = 0
    }

    private fun walkOff() {
        if (game.isTop) return
        val regulation = game.rules.regulationInnings ?: return
        if (game.inning < regulation || game.homeRuns <= game.awayRuns) return
        // Suppress the prompt for a half-inning in which it was already dismissed.
        if (game.dismissedWalkOffHalf == game.halfKey) return
        game.pendingDecision = "walkOff"
    }

    // MARK: Decisions

    private fun decision(finish: Boolean) {
        val pending = game.pendingDecision ?: error("没有待确认事项")
        // Cleared before dispatch so that endHalf or finish can set a new pending decision.
        game.pendingDecision = null
        when (pending) {
            "regulationHalf" -> if (finish) finish("regulation") else switchHalf()
            "walkOff" -> {
                // Recording the half stops walkOff from prompting again in it, even when play
                // continues.
                game.dismissedWalkOffHalf = game.halfKey
                if (finish) finish("walkOff")
            }
            "runLimit" -> {
                game.dismissedRunLimitHalf = game.halfKey
                // Ending the half may itself raise a regulationHalf decision.
                if (finish) endHalf()
            }
        }
        notation = "DECISION"
        title = if (finish) "确认结束" else "确认继续"
    }

    private fun finish(reason: String) {
        require(
            reason in listOf(
                "regulation", "walkOff", "timeLimit", "mercyRule", "forfeit", "weather",
                "suspended", "scorerDecision",
            )
        )
        game.clockElapsedMs = game.elapsed(command.at)
        game.clockRunningSince = null
        game.isFinal = true
        game.endedAt = command.at
        game.endReason = reason
        game.pendingDecision = null
    }
}
