/*
 * Holds the whole state of one baseball-style game as a single serializable record: count, outs,
 * base runners, score, lineups, per-player stat lines, clock, scheduling details and a journal of
 * recorded commands with a cursor. It declares no methods, and every field is a public var, so
 * state changes by reassigning properties, and the object is encoded and decoded through
 * kotlinx.serialization. Several defaults are computed from earlier constructor parameters. That
 * means rules must stay ahead of balls, strikes and clockDisplayMode, and homeRuns and awayRuns
 * must stay ahead of the per-inning run lists.
 */
package cc.soldera.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A game built with only id, teams and rules starts at inning 1 in the top half, with balls and
 * strikes taken from rules.initialBalls and rules.initialStrikes, no outs and three empty bases.
 * clockDisplayMode is "remaining" when rules.timed is true and "elapsed" otherwise. The per-inning
 * run lists are seeded from the run totals, so passing homeRuns = 3 starts homeRunsByInning as
 * [3]. tiebreakRunnerBases defaults to the single base 2. OptIn is required because EncodeDefault
 * is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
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
    var appearancePitches: Int = 0,
    var totalPitches: Int = 0,
    var extraFoulUsed: Boolean = false,
    var bases: List<String?> = listOf(null, null, null),
    var homeRuns: Int = 0,
    var awayRuns: Int = 0,
    var revision: Long = 0L,
    var entries: List<PitchEntry> = emptyList(),
    var homeOrder: List<String>? = null,
    var awayOrder: List<String>? = null,
    var homePositions: Map<Int, String>? = null,
    var awayPositions: Map<Int, String>? = null,
    var homeDesignatedHitterID: String? = null,
    var awayDesignatedHitterID: String? = null,
    var homePitcherID: String? = null,
    var awayPitcherID: String? = null,
    var exitedPlayers: Set<String> = emptySet(),
    var batting: Map<String, BattingLine> = mutableMapOf(),
    var pitching: Map<String, PitchingLine> = mutableMapOf(),
    var fielding: Map<String, FieldingLine> = mutableMapOf(),
    var homeRunsByInning: List<Int> = listOf(homeRuns),
    var awayRunsByInning: List<Int> = listOf(awayRuns),
    var homeHits: Int = 0,
    var awayHits: Int = 0,
    var homeErrors: Int = 0,
    var awayErrors: Int = 0,
    var runnerPitcherIDs: Map<String, String> = mutableMapOf(),
    var unearnedRunnerIDs: Set<String> = emptySet(),
    var automaticRunnerIDs: Set<String> = emptySet(),
    var walkResponsiblePitcherID: String? = null,
    var strikeoutResponsibleBatterID: String? = null,
    var isFinal: Boolean = false,
    var endReason: String? = null,
    var endedAt: Long? = null,
    var scheduledAt: Long? = null,
    var playedAt: Long? = null,
    var playedTimeZoneID: String = "Asia/Shanghai",
    var dateRevisions: List<String> = emptyList(),
    var pendingDecision: String? = null,
    var halfEndedAwaitingDecision: Boolean = false,
    var dismissedRunLimitHalf: String? = null,
    var dismissedWalkOffHalf: String? = null,
    var clockElapsedMs: Long = 0L,
    var clockRunningSince: Long? = null,
    var clockHasStarted: Boolean = false,
    var openingPitchRecorded: Boolean = false,
    var practice: Boolean = false,
    // Written only when set, even if the format asks for defaults
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    var appleSourceID: String? = null,
    var isScheduled: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    var scheduledSetupPending: Boolean = false,
    var startedAt: Long? = null,
    var ourTeamID: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    var sharedRosterOrigin: SharedRosterOrigin? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    var postgameSharingChoice: PostgameSharingChoice? = null,
    var journal: List<RecordedCommand> = emptyList(),
    var cursor: Int = 0,
    var checkpoint: String? = null,
    var incompletePrefix: Boolean = false,
    var correctionRevisions: List<String> = emptyList(),
    var historyRevisions: List<HistoryRevision> = emptyList(),
    var correctionBoundary: Int = 0,
    var statisticsIncomplete: Boolean = false,
    var pitcherInnings: Map<String, Set<Int>> = mutableMapOf(),
    var extraInningConfirmed: Boolean = false,
    var tiebreakStartInning: Int? = null,
    var tiebreakRunnerBases: List<Int> = listOf(2),
    var tiebreakPlacementKeys: Set<String> = emptySet(),
    var clockDisplayMode: String = if (rules.timed) "remaining" else "elapsed",
    var historySourceID: String? = null,
    var updatedAt: Long = 0L,
    var createdAt: Long = 0L,
)
