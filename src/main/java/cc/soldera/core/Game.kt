/*
 * Holds the full state of one scored game as a single serializable record, from the count, outs,
 * bases and score to lineups, stat lines, clock, journal and scheduling fields. The derived
 * properties read whichever side is batting or fielding from isTop, so flipping isTop swaps
 * batter, pitcher, order and positions together. When no lineup or position map is stored, the
 * roster order stands in. The eligibility checks decide from this state alone what may happen
 * next, such as extra innings, tiebreak placement, undo or swapping the opening sides. validate
 * checks the invariants, with a separate, stricter path for a scheduled game whose setup is still
 * pending.
 */
package cc.soldera.core

import java.time.ZoneId
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Several defaults are derived from other parameters: balls and strikes from rules, the per-inning
 * run lists from the run totals, and clockDisplayMode from rules.timed. A copy built with the same
 * rules therefore gets the same derived defaults, and validate relies on this.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class Game(
    public val id: String,
    public var home: Team,
    public var away: Team,
    public var rules: Rules,

    public var inning: Int = 1,
    public var isTop: Boolean = true,
    public var balls: Int = rules.initialBalls,
    public var strikes: Int = rules.initialStrikes,
    public var outs: Int = 0,
    public var homeBatterIndex: Int = 0,
    public var awayBatterIndex: Int = 0,
    public var appearancePitches: Int = 0,
    public var totalPitches: Int = 0,
    public var extraFoulUsed: Boolean = false,
    public var bases: List<String?> = listOf(null, null, null),
    public var homeRuns: Int = 0,
    public var awayRuns: Int = 0,

    public var revision: Long = 0,
    public var entries: List<PitchEntry> = emptyList(),

    public var homeOrder: List<String>? = null,
    public var awayOrder: List<String>? = null,
    public var homePositions: Map<Int, String>? = null,
    public var awayPositions: Map<Int, String>? = null,
    public var homeDesignatedHitterID: String? = null,
    public var awayDesignatedHitterID: String? = null,
    public var homePitcherID: String? = null,
    public var awayPitcherID: String? = null,
    public var exitedPlayers: Set<String> = emptySet(),
    public var batting: MutableMap<String, BattingLine> = mutableMapOf(),
    public var pitching: MutableMap<String, PitchingLine> = mutableMapOf(),
    public var fielding: MutableMap<String, FieldingLine> = mutableMapOf(),

    // Runs by inning start from the current run totals.
    public var homeRunsByInning: List<Int> = listOf(homeRuns),
    public var awayRunsByInning: List<Int> = listOf(awayRuns),
    public var homeHits: Int = 0,
    public var awayHits: Int = 0,
    public var homeErrors: Int = 0,
    public var awayErrors: Int = 0,

    public var runnerPitcherIDs: MutableMap<String, String> = mutableMapOf(),

    public var unearnedRunnerIDs: Set<String> = emptySet(),
    public var automaticRunnerIDs: Set<String> = emptySet(),
    public var walkResponsiblePitcherID: String? = null,
    public var strikeoutResponsibleBatterID: String? = null,

    public var isFinal: Boolean = false,
    public var endReason: String? = null,
    public var endedAt: Long? = null,
    public var scheduledAt: Long? = null,
    public var playedAt: Long? = null,
    public var playedTimeZoneID: String = "Asia/Shanghai",
    public var dateRevisions: List<String> = emptyList(),
    public var pendingDecision: String? = null,
    public var halfEndedAwaitingDecision: Boolean = false,
    public var dismissedRunLimitHalf: String? = null,
    public var dismissedWalkOffHalf: String? = null,

    public var clockElapsedMs: Long = 0,
    public var clockRunningSince: Long? = null,
    public var clockHasStarted: Boolean = false,
    public var openingPitchRecorded: Boolean = false,

    public var practice: Boolean = false,

    // Written only when set, even if the format asks for defaults
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public var appleSourceID: String? = null,

    public var isScheduled: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public var scheduledSetupPending: Boolean = false,
    public var startedAt: Long? = null,

    public var ourTeamID: String? = null,

    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public var sharedRosterOrigin: SharedRosterOrigin? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public var postgameSharingChoice: PostgameSharingChoice? = null,

    public var journal: List<RecordedCommand> = emptyList(),
    public var cursor: Int = 0,
    public var checkpoint: String? = null,

    public var incompletePrefix: Boolean = false,

    public var correctionRevisions: List<String> = emptyList(),

    public var historyRevisions: List<HistoryRevision> = emptyList(),
    public var correctionBoundary: Int = 0,
    public var statisticsIncomplete: Boolean = false,

    public var pitcherInnings: MutableMap<String, Set<Int>> = mutableMapOf(),

    public var extraInningConfirmed: Boolean = false,
    public var tiebreakStartInning: Int? = null,
    public var tiebreakRunnerBases: List<Int> = listOf(2),
    public var tiebreakPlacementKeys: Set<String> = emptySet(),
    // Timed games default to a countdown display.
    public var clockDisplayMode: String = if (rules.timed) "remaining" else "elapsed",

    public var historySourceID: String? = null,

    public var updatedAt: Long = 0,
    public var createdAt: Long = 0,
) {
    val battingTeam: Team get() = if (isTop) away else home
    val fieldingTeam: Team get() = if (isTop) home else away
    // A stored order of null falls back to the batting team's roster order, and validate applies
    // the same fallback.
    val battingOrder: List<String> get() = (if (isTop) awayOrder else homeOrder) ?: battingTeam.players.map { it.id }
    val batterIndex: Int get() = if (isTop) awayBatterIndex else homeBatterIndex
    // The index wraps around the order, so index 10 in a nine-player order picks entry 1, the
    // second batter. first throws if the chosen ID is not on the batting team's roster.
    val batter: Player get() = battingTeam.players.first { it.id == battingOrder[batterIndex % battingOrder.size] }
    // Without stored positions, the first rules.fielders roster players are numbered from 1, so
    // the first player becomes position 1.
    val fieldingPositions: Map<Int, String>
        get() = (if (isTop) homePositions else awayPositions)
            ?: fieldingTeam.players.take(rules.fielders).withIndex().associate { (index, player) -> (index + 1) to player.id }
    val pitcher: Player
        get() {
            // The pitcher is taken in this order: the stored pitcher ID, then position 1, then the
            // first fielding player. The lookup throws if the ID is not on the fielding roster.
            val pitcherID = (if (isTop) homePitcherID else awayPitcherID) ?: (fieldingPositions[1] ?: fieldingTeam.players.first().id)
            return fieldingTeam.players.first { it.id == pitcherID }
        }
    /** A game of two other teams, scored without one of ours. */
    val isObservation: Boolean get() = ourTeamID == null
    // Undo is offered only when at least one journal entry between correctionBoundary and cursor
    // is something other than a clock, date or method command. The range is half-open, so a cursor
    // at the boundary gives false.
    val canUndo: Boolean get() = (correctionBoundary until cursor).any { journal[it].command.kind !in setOf("clock", "date", "method") }
    // A game stays pregame only while nothing has started and the opening sides could still be
    // swapped.
    val isPregame: Boolean get() = !isFinal && !clockHasStarted && startedAt == null && canSwapOpeningSides

    // Regulation innings take precedence. With an inning count set, the game must be past it, and
    // the timer is ignored. Otherwise only a timed game whose remaining time is zero or less
    // counts. A null remaining time maps to 1 and so never counts. The score must also be tied,
    // and the extra inning must not already be confirmed.
    fun canConfirmExtraInning(at: Long): Boolean = !isFinal
        && (rules.regulationInnings?.let { inning > it } ?: (rules.timed && (remainingTime(at) ?: 1) <= 0))
        && homeRuns == awayRuns && !extraInningConfirmed
    // Uses the same end-of-regulation test as canConfirmExtraInning, but does not require a tied
    // score. It only needs a tiebreak that has not yet been enabled.
    fun canEnableTiebreak(at: Long): Boolean = !isFinal
        && (rules.regulationInnings?.let { inning > it } ?: (rules.timed && (remainingTime(at) ?: 1) <= 0))
        && tiebreakStartInning == null
    val requiresTiebreakPlacement: Boolean get() {
        val start = tiebreakStartInning ?: return false
        if (isFinal || inning < start) return false
        // Each required base needs its own key, for example "7-top-base2" for base 2 in the top of
        // the seventh. Missing any one of them keeps placement pending.
        return tiebreakRunnerBases.any { base -> !tiebreakPlacementKeys.contains("$halfKey-base$base") }
    }
    // Candidates must be in the batting order and must be neither the current batter nor a runner
    // already on base.
    val eligibleTiebreakRunners: List<Player>
        get() = battingTeam.players.filter { player -> player.id in battingOrder && player.id != batter.id && player.id !in bases }
    // Null when the rules set no time limit. For example, a 60-minute limit with 3,000,000 ms
    // elapsed leaves 600,000 ms.
    fun remainingTime(at: Long): Long? = rules.timeLimitMinutes?.let { it * 60_000L - elapsed(at) }
    // True only in the untouched opening state: top of the first with the initial count, no outs,
    // runs or runners, no pending decision, and every stat line still at zero pitches, batters
    // faced and plate appearances.
    val canSwapOpeningSides: Boolean
        get() = !openingPitchRecorded && !isFinal && pendingDecision == null && !halfEndedAwaitingDecision
            && inning == 1 && isTop && balls == rules.initialBalls && strikes == rules.initialStrikes && outs == 0
            && homeRuns == 0 && awayRuns == 0 && bases.all { it == null }
            && pitching.values.all { it.pitches == 0 && it.battersFaced == 0 }
            && batting.values.all { it.plateAppearances == 0 }
    // Gives keys such as "3-bottom". These identify a half-inning in tiebreak placement keys.
    val halfKey: String get() = "$inning-${if (isTop) "top" else "bottom"}"

    // Returns Int.MAX_VALUE when no per-half run limit is set. Otherwise the limit minus the runs
    // the batting side scored this inning, never below zero. For example, a limit of 5 with 3 runs
    // in inning 2 (list index 1) leaves 2. A missing inning entry counts as 0.
    val remainingRuns: Int
        get() {
            val limit = rules.halfRunLimit ?: return Int.MAX_VALUE
            val current = if (isTop) awayRunsByInning else homeRunsByInning
            val scored = current.getOrElse(inning - 1) { 0 }
            return (limit - scored).coerceAtLeast(0)
        }

    // Captures the count, score, bases, batter index and the current pitcher ID. Reading pitcher
    // can throw as described there.
    fun situation(): Situation = Situation(
        inning,
        isTop,
        balls,
        strikes,
        outs,
        awayRuns,
        homeRuns,
        bases,
        batterIndex,
        pitcher.id
    )

    // Adds the live segment to the banked time. For example, 120,000 ms banked and running since
    // 1,000, read at 4,000, gives 123,000. A read time earlier than the start adds nothing, never
    // a negative amount.
    fun elapsed(at: Long): Long =
        clockElapsedMs + (clockRunningSince?.let { (at - it).coerceAtLeast(0) } ?: 0)

    // Every failed check throws. require throws IllegalArgumentException, and ZoneId.of rejects an
    // unknown zone ID.
    fun validate() {
        // A scheduled game with setup pending is checked only here. It must have a positive
        // schedule time and no practice flag or source ID, two distinct non-archived named teams,
        // and player IDs that are unique across both rosters.
        if (scheduledSetupPending) {
            require(id.isNotBlank() && isScheduled && scheduledAt != null && scheduledAt!! > 0 &&
                !practice && appleSourceID == null)
            ZoneId.of(playedTimeZoneID)
            require(home.id.isNotBlank() && away.id.isNotBlank() && home.id != away.id)
            require(home.name.isNotBlank() && away.name.isNotBlank() &&
                !home.archived && !away.archived)
            val ids = (home.players + away.players).map { it.id }
            require(ids.distinct().size == ids.size)
            (home.players + away.players).forEach(Roster::validate)
            sharedRosterOrigin?.validate(this)
            // A pending scheduled game may carry only its setup fields; everything else must be at its default.
            require(
                this == Game(
                    id = id,
                    home = home,
                    away = away,
                    rules = rules,
                    revision = revision,
                    scheduledAt = scheduledAt,
                    playedTimeZoneID = playedTimeZoneID,
                    isScheduled = true,
                    scheduledSetupPending = true,
                    ourTeamID = ourTeamID,
                    sharedRosterOrigin = sharedRosterOrigin,
                    postgameSharingChoice = postgameSharingChoice,
                    updatedAt = updatedAt,
                    createdAt = createdAt
                )
            ) {
                "未配置的预告不能包含记分、计时或比赛历史"
            }
            // Returning here skips the scoring checks below, which would not hold for a game that
            // has no lineups or play yet.
            return
        }
        sharedRosterOrigin?.validate(this)
        // The source ID, when set, must be exactly 64 lowercase hexadecimal characters.
        appleSourceID?.let { require(Regex("[a-f0-9]{64}").matches(it)) { "iOS 来源编号无效" } }
        require(home.players.isNotEmpty() && away.players.isNotEmpty() && home.id != away.id)
        require(home.players.map { it.id }.distinct().size == home.players.size)
        require(away.players.map { it.id }.distinct().size == away.players.size)
        val activeHome = home.players.map { it.id }
        val activeAway = away.players.map { it.id }
        // No player ID may appear on both rosters.
        require(activeHome.intersect(activeAway.toSet()).isEmpty())
        // Bases must have exactly three slots, and the same runner may not occupy two of them.
        require(bases.size == 3 && bases.filterNotNull().distinct().size == bases.filterNotNull().size)
        require(bases.filterNotNull().all { id -> battingTeam.players.any { it.id == id } })
        // Outs may reach 3, which allows the state just after a half-inning ends. Balls stop at 3
        // and strikes at 2.
        require(balls in 0..3 && strikes in 0..2 && outs in 0..3 && inning >= 1)
        // The per-inning runs must sum to each side's total. The default lists, which start from
        // the totals, satisfy this.
        require(homeRunsByInning.sum() == homeRuns && awayRunsByInning.sum() == awayRuns)
        listOf(home to homePositions, away to awayPositions).forEach { (team, positions) ->
            if (positions == null) return@forEach
            // A stored position map must cover exactly positions 1 through rules.fielders, with a
            // different player in each, and every one must be on that team's roster.
            require(positions.keys == (1..rules.fielders).toSet() && positions.values.distinct().size == rules.fielders)
            require(positions.values.all { id -> team.players.any { it.id == id } })
        }
        require(homeRuns >= 0 && awayRuns >= 0)
        require(homeRunsByInning.all { it >= 0 } && awayRunsByInning.all { it >= 0 })
        // Uses the same roster fallback as battingOrder, so a game with no stored order is checked
        // against the order it would actually bat in.
        val appliedHomeOrder = homeOrder ?: home.players.map { it.id }
        val appliedAwayOrder = awayOrder ?: away.players.map { it.id }
        listOf(home to appliedHomeOrder, away to appliedAwayOrder).forEach { (team, order) ->
            require(order.isNotEmpty() && order.distinct() == order)
            require(order.all { id -> team.players.any { it.id == id } })
        }
    }
}
