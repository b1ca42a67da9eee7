/*
 * Holds the serializable state of one game and derives from it who is batting, pitching and
 * fielding, and which actions are currently allowed. Most derived properties switch on isTop: in a
 * top half the away team bats and the home team fields. Nullable order, position and pitcher
 * fields fall back to the team's roster order when they are unset. The journal, cursor and
 * correctionBoundary together decide whether undo is available, and the tiebreak fields are keyed
 * per half through halfKey.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

// A Game is a small state machine: fields describe where we are in the game.
@Serializable
class Game(
    val id: String,
    var home: Team,
    var away: Team,
    var rules: Rules,
    var inning: Int = 1,
    var isTop: Boolean = true,
    var balls: Int = rules.initialBalls,
    var strikes: Int = rules.initialStrikes,
    var outs: Int = 0,
    var homeBatterIndex: Int = 0,
    var awayBatterIndex: Int = 0,
    var bases: MutableList<String?> = mutableListOf(),
    var homeRuns: Int = 0,
    var awayRuns: Int = 0,
    var homeOrder: MutableList<String>? = null,
    var awayOrder: MutableList<String>? = null,
    var homePositions: MutableMap<Int, String>? = null,
    var awayPositions: MutableMap<Int, String>? = null,
    var homePitcherID: String? = null,
    var awayPitcherID: String? = null,
    var batting: MutableMap<String, BattingLine> = mutableMapOf(),
    var pitching: MutableMap<String, PitchingLine> = mutableMapOf(),
    var fielding: MutableMap<String, FieldingLine> = mutableMapOf(),
    var homeRunsByInning: MutableList<Int> = mutableListOf(),
    var awayRunsByInning: MutableList<Int> = mutableListOf(),
    var homeHits: Int = 0,
    var awayHits: Int = 0,
    var homeErrors: Int = 0,
    var awayErrors: Int = 0,
    var runnerPitcherIDs: MutableMap<String, String> = mutableMapOf(),
    var unearnedRunnerIDs: MutableSet<String> = mutableSetOf(),
    var automaticRunnerIDs: MutableSet<String> = mutableSetOf(),
    var walkResponsiblePitcherID: String? = null,
    var strikeoutResponsibleBatterID: String? = null,
    var isFinal: Boolean = false,
    var endReason: String? = null,
    var endedAt: Long? = null,
    var scheduledAt: Long? = null,
    var playedAt: Long? = null,
    var playedTimeZoneID: String = "",
    var dateRevisions: MutableList<String> = mutableListOf(),
    var pendingDecision: String? = null,
    var halfEndedAwaitingDecision: Boolean = false,
    var dismissedRunLimitHalf: String? = null,
    var dismissedWalkOffHalf: String? = null,
    var clockElapsedMs: Long = 0,
    var clockRunningSince: Long? = null,
    var clockHasStarted: Boolean = false,
    var openingPitchRecorded: Boolean = false,
    var practice: Boolean = false,
    var appleSourceID: String? = null,
    var isScheduled: Boolean = false,
    var scheduledSetupPending: Boolean = false,
    var startedAt: Long? = null,
    var ourTeamID: String? = null,
    var sharedRosterOrigin: SharedRosterOrigin? = null,
    var postgameSharingChoice: PostgameSharingChoice? = null,
    var journal: MutableList<RecordedCommand> = mutableListOf(),
    var cursor: Int = 0,
    var checkpoint: String? = null,
    var incompletePrefix: Boolean = false,
    var correctionRevisions: MutableList<String> = mutableListOf(),
    var historyRevisions: MutableList<HistoryRevision> = mutableListOf(),
    var correctionBoundary: Int = 0,
    var statisticsIncomplete: Boolean = false,
    var pitcherInnings: MutableMap<String, MutableSet<Int>> = mutableMapOf(),
    var extraInningConfirmed: Boolean = false,
    var tiebreakStartInning: Int? = null,
    var tiebreakRunnerBases: MutableList<Int> = mutableListOf(),
    var tiebreakPlacementKeys: MutableSet<String> = mutableSetOf(),
    var clockDisplayMode: String = "gameTime",
    var historySourceID: String? = null,
    var updatedAt: Long = 0,
    var createdAt: Long = 0,
) {
    // Top half means away bats; bottom half means home bats.
    val battingTeam: Team get() = if (isTop) away else home
    val fieldingTeam: Team get() = if (isTop) home else away
    // When the batting side has no stored order, every roster player's ID is used in roster order.
    val battingOrder: List<String> get() = (if (isTop) awayOrder else homeOrder) ?: battingTeam.players.map { it.id }
    // Each side keeps its own index, so the order resumes where it left off when that side bats
    // again.
    val batterIndex: Int get() = if (isTop) awayBatterIndex else homeBatterIndex
    // The index wraps with modulo, so index 10 in a 9-name order picks the second name; an empty
    // order or an ID missing from the roster makes this throw.
    val batter: Player get() = battingTeam.players.first { it.id == battingOrder[batterIndex % battingOrder.size] }
    // The fallback numbers the first rules.fielders players from 1, so with 9 fielders the third
    // roster player holds position 3.
    val fieldingPositions: Map<Int, String>
        get() = (if (isTop) homePositions else awayPositions)
            ?: fieldingTeam.players.take(rules.fielders).withIndex().associate { (index, player) -> (index + 1) to player.id }
    val pitcher: Player
        get() {
            // Resolution order is the stored pitcher ID, then whoever holds position 1, then the
            // first roster player.
            val pitcherID = (if (isTop) homePitcherID else awayPitcherID) ?: (fieldingPositions[1] ?: fieldingTeam.players.first().id)
            return fieldingTeam.players.first { it.id == pitcherID }
        }
    // Only entries from correctionBoundary up to the cursor count, and clock, date or method
    // commands alone never make undo available.
    val canUndo: Boolean get() = (correctionBoundary until cursor).any { journal[it].command.kind !in setOf("clock", "date", "method") }
    // Pregame also requires every condition of canSwapOpeningSides.
    val isPregame: Boolean get() = !isFinal && !clockHasStarted && startedAt == null && canSwapOpeningSides

    // With regulationInnings 7, this opens from inning 8. With no regulation innings, a timed game
    // qualifies once remaining time is zero or less; a null remaining time counts as 1, so it does
    // not qualify. The score must also be tied.
    fun canConfirmExtraInning(at: Long): Boolean = !isFinal
        && (rules.regulationInnings?.let { inning > it } ?: (rules.timed && (remainingTime(at) ?: 1) <= 0))
        && homeRuns == awayRuns && !extraInningConfirmed
    // Uses the same past-regulation test as extra innings but needs no tied score, and it is
    // allowed only while no tiebreak start is set.
    fun canEnableTiebreak(at: Long): Boolean = !isFinal
        && (rules.regulationInnings?.let { inning > it } ?: (rules.timed && (remainingTime(at) ?: 1) <= 0))
        && tiebreakStartInning == null
    val requiresTiebreakPlacement: Boolean get() {
        val start = tiebreakStartInning ?: return false
        if (isFinal || inning < start) return false
        // Keys combine the half and the base, such as "10-top-base2", so each configured base must
        // be placed again in every half.
        return tiebreakRunnerBases.any { base -> !tiebreakPlacementKeys.contains("$halfKey-base$base") }
    }
    // Candidates must be in the batting order, must not be the current batter and must not already
    // occupy a base.
    val eligibleTiebreakRunners: List<Player>
        get() = battingTeam.players.filter { player -> player.id in battingOrder && player.id != batter.id && player.id !in bases }
    // A 60-minute limit with 3,000,000 ms elapsed leaves 600,000 ms; the result goes negative once
    // time runs out.
    fun remainingTime(at: Long): Long? = rules.timeLimitMinutes?.let { it * 60_000L - elapsed(at) }
    // Sides can swap only before anything has happened: no opening pitch, the starting count, no
    // outs or runs, empty bases, and zero pitches, batters faced and plate appearances.
    val canSwapOpeningSides: Boolean
        get() = !openingPitchRecorded && !isFinal && pendingDecision == null && !halfEndedAwaitingDecision
            && inning == 1 && isTop && balls == rules.initialBalls && strikes == rules.initialStrikes && outs == 0
            && homeRuns == 0 && awayRuns == 0 && bases.all { it == null }
            && pitching.values.all { it.pitches == 0 && it.battersFaced == 0 }
            && batting.values.all { it.plateAppearances == 0 }
    // Produces keys such as "3-bottom".
    val halfKey: String get() = "$inning-${if (isTop) "top" else "bottom"}"
}
