package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Default values can read parameters declared before them, so rules must stay ahead of balls,
 * strikes and clockDisplayMode, and homeRuns and awayRuns ahead of their by-inning lists. With a
 * rules.initialBalls of 1, a new game starts at one ball. A timed rules value starts the clock
 * display as "remaining", otherwise "elapsed". Each by-inning list starts with a single entry
 * equal to that side's current run total, so a game built with homeRuns = 3 starts with
 * homeRunsByInning = [3]. Default expressions run on every construction, so each Game gets its own
 * mutable maps and never shares them with another instance. When kotlinx.serialization decodes a
 * Game and a field with a default is absent, that field gets its default, which is computed from
 * the decoded values of the fields before it.
 */
@Serializable
public class Game(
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

    public var appleSourceID: String? = null,

    public var isScheduled: Boolean = false,
    public var scheduledSetupPending: Boolean = false,
    public var startedAt: Long? = null,

    public var ourTeamID: String? = null,

    public var sharedRosterOrigin: SharedRosterOrigin? = null,
    public var postgameSharingChoice: PostgameSharingChoice? = null,

    public var journal: List<RecordedCommand> = emptyList(),
    public var cursor: Int = 0,
    public var checkpoint: String? = null,

    public var incompletePrefix: Boolean = false,

    public var correctionRevisions: List<String> = emptyList(),

    public var historyRevisions: List<HistoryRevision> = emptyList(),
    public var correctionBoundary: Int = 0,
    public var statisticsIncomplete: Boolean = false,

    public var pitcherInnings: MutableMap<String, MutableSet<Int>> = mutableMapOf(),

    public var extraInningConfirmed: Boolean = false,
    public var tiebreakStartInning: Int? = null,
    public var tiebreakRunnerBases: List<Int> = listOf(2),
    public var tiebreakPlacementKeys: Set<String> = emptySet(),
    // Timed games default to a countdown display.
    public var clockDisplayMode: String = if (rules.timed) "remaining" else "elapsed",

    public var historySourceID: String? = null,

    public var updatedAt: Long = 0,
    public var createdAt: Long = 0,
)
