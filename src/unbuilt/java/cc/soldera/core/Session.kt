package cc.soldera.core

import kotlin.collections.emptyList

class Session(
    val g: Game,
    val c: Command,
    val id: String,
    private val validateNewLineupReplacements: Boolean = false
) {
    private var incomplete = false
    private var outcome: Outcome? = null

    private val before = g.situation()

    private val ownersBefore = g.runnerPitcherIDs.toMap()
    private val unearnedBefore = g.unearnedRunnerIDs.toSet()
    private val automaticBefore = g.automaticRunnerIDs.toSet()
    private val oldBatter = g.batter
    private val oldPitcher = g.pitcher
    private var notation = ""
    private var title = c.text
    private var decisions = emptyList<Decision>()
    /**
     * A snapshot must name each position and player once, within 1..fielders, matching the current
     * positions, or require throws; without one, participants come from the current fielders.
     */
    private val participants: List<Participant> = c.participantSnapshots?.also { values ->
        require(values.size <= g.rules.fielders && values.map { it.position }.distinct().size == values.size && values.map { it.playerID }.distinct().size == values.size && values.all { it.position in 1..g.rules.fielders && g.fieldingPositions[it.position] == it.playerID }) { "历史守备球员资料与当时守位不符" }
    } ?: g.fieldingPositions.map { (position, playerID) ->
        val player = g.fieldingTeam.players.first { it.id == playerID }
        Participant(position, player.id, player.name, player.number)
    }

    private fun bat(pid: String): BattingLine = g.batting.getOrPut(pid) { BattingLine() }

    /**
     * Coach-pitch returns an unstored line, so pitching stats written to it are dropped.
     */
    private fun pit(pid: String): PitchingLine = if (g.rules.mode == GameMode.coachPitch) PitchingLine() else g.pitching.getOrPut(pid) { PitchingLine() }

    private fun field(pid: String): FieldingLine = g.fielding.getOrPut(pid) { FieldingLine() }

    private fun start() {
        // Set only once, and never for practice games or unknown times.
        if (g.startedAt == null && !g.practice && !c.timeUnknown) g.startedAt = c.at
        g.scheduled = false
        if (!g.clockHasStarted && !g.practice && !c.timeUnknown) {
            g.clockHasStarted = true
            g.clockRunningSince = c.at
        }
        // 坐公板不记投手出赛局数。
        if (g.rules.mode != GameMode.coachPitch) {
            // A set, so repeated starts within one inning record it once.
            g.pitcherInnings[g.pitcher.id] = (g.pitcherInnings[g.pitcher.id] ?: emptySet()) + g.inning
        }
    }

}
