/*
 * Holds the full state of one scored game in a single serializable object. That state covers the
 * inning, half, count, outs and bases; each side's runs, hits and errors; lineups and pitchers;
 * per-player batting, pitching and fielding lines; the game clock; and a command journal and
 * correction history. Several constructor defaults are computed from earlier parameters, chiefly
 * rules, so the order of parameters matters. The batting half and the batting side are not stored;
 * they are read from isTop on each access.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated left to right, so later ones see earlier arguments. With
 * rules.initialBalls = 1, balls starts at 1. Passing homeRuns = 3 makes homeRunsByInning start as
 * [3]. Timed rules make clockDisplayMode default to remaining rather than elapsed.
 */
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
    var revision: Long = 0,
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
    var batting: MutableMap<String, BattingLine> = mutableMapOf(),
    var pitching: MutableMap<String, PitchingLine> = mutableMapOf(),
    var fielding: MutableMap<String, FieldingLine> = mutableMapOf(),
    // Each side's per-inning run list starts with its current run total.
    var homeRunsByInning: List<Int> = listOf(homeRuns),
    var awayRunsByInning: List<Int> = listOf(awayRuns),
    var homeHits: Int = 0,
    var awayHits: Int = 0,
    var homeErrors: Int = 0,
    var awayErrors: Int = 0,
    private var runnerPitcherIDs: MutableMap<String, String> = mutableMapOf(),
    private var unearnedRunnerIDs: Set<String> = emptySet(),
    private var automaticRunnerIDs: Set<String> = emptySet(),
    var walkResponsiblePitcherID: String? = null,
    var strikeoutResponsibleBatterID: String? = null,
    var isFinal: Boolean = false,
    var endReason: String? = null,
    var endedAt: Long? = null,
    var scheduledAt: Long? = null,
    var playedAt: Long? = null,
    private var playedTimeZoneID: String = "Asia/Shanghai",
    private var dateRevisions: List<String> = emptyList(),
    private var pendingDecision: String? = null,
    private var halfEndedAwaitingDecision: Boolean = false,
    private var dismissedRunLimitHalf: String? = null,
    private var dismissedWalkOffHalf: String? = null,
    var clockElapsedMs: Long = 0,
    private var clockRunningSince: Long? = null,
    var clockHasStarted: Boolean = false,
    private var openingPitchRecorded: Boolean = false,
    private var practice: Boolean = false,
    var appleSourceID: String? = null,
    var isScheduled: Boolean = false,
    var scheduledSetupPending: Boolean = false,
    var startedAt: Long? = null,
    var ourTeamID: String? = null,
    var sharedRosterOrigin: SharedRosterOrigin? = null,
    var postgameSharingChoice: PostgameSharingChoice? = null,
    var journal: List<RecordedCommand> = emptyList(),
    private var cursor: Int = 0,
    private var checkpoint: String? = null,
    private var incompletePrefix: Boolean = false,
    var correctionRevisions: List<String> = emptyList(),
    private var historyRevisions: List<HistoryRevision> = emptyList(),
    private var correctionBoundary: Int = 0,
    private var statisticsIncomplete: Boolean = false,
    var pitcherInnings: MutableMap<String, MutableSet<Int>> = mutableMapOf(),
    var extraInningConfirmed: Boolean = false,
    var tiebreakStartInning: Int? = null,
    var tiebreakRunnerBases: List<Int> = listOf(2),
    var tiebreakPlacementKeys: Set<String> = emptySet(),
    var clockDisplayMode: String = if (rules.timed) "remaining" else "elapsed",
    var historySourceID: String? = null,
    var updatedAt: Long = 0,
    var createdAt: Long = 0,
) {
    // Computed from isTop on each read: true gives top and false gives bottom. Having no backing
    // field, it is left out of serialization.
    val half: HalfInning get() = if (isTop) HalfInning.top else HalfInning.bottom
    // Builds a fresh BattingTeam around the same half each time it is read, so two reads give
    // distinct instances that carry equal halves.
    val score: BattingTeam get() = if (isTop) BattingTeam(HalfInning.top) else BattingTeam(HalfInning.bottom)

    // Public read-only view of the private practice flag. Callers outside the class cannot assign
    // it through this property.
    val isPracticeGame: Boolean get() = practice
}
