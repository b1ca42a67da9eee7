/*
 * Holds the whole state of one game in a single mutable, serializable object: teams and rules, the
 * count and inning position, lineups and defensive maps, per-player statistic lines, clock and
 * scheduling data, and a private journal with cursor and revision bookkeeping. Apart from its
 * properties, the class defines only value equality. equals and hashCode each walk every declared
 * property, public and private, in the same order, so two instances are equal only when all of
 * their state matches. Because kotlinx.serialization is applied, every property with a backing
 * field, including the private ones, is also encoded.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization derives the serializer from these properties. Every property has an
 * initializer, so each one is optional when decoding, and a missing key leaves the default written
 * here.
 */
@Serializable
class Game {
    /**
     * id is a val with an initializer and no constructor parameter, so code can't reassign it
     * after construction. equals and hashCode both start from it.
     */
    val id: String = ""
    var home: Team = Team()
    var away: Team = Team()
    var rules: Rules = Rules()

    /**
     * This class puts no range checks on the count and position values. Any Int or Boolean is
     * stored and compared as it is, and a new instance starts with all counters at 0 and isTop
     * false.
     */
    var inning: Int = 0
    var isTop: Boolean = false
    var balls: Int = 0
    var strikes: Int = 0
    var outs: Int = 0

    var homeBatterIndex: Int = 0
    var awayBatterIndex: Int = 0

    var appearancePitches: Int = 0
    var totalPitches: Int = 0
    var extraFoulUsed: Boolean = false

    /**
     * bases is a List, so equality and hashing depend on element order: the same strings in a
     * different order make two games unequal.
     */
    var bases: MutableList<String> = mutableListOf()

    var homeRuns: Int = 0
    var awayRuns: Int = 0

    /**
     * revision is private and has no accessor in this class, so here only equals, hashCode and
     * serialization read it. Two games with identical public state but different revisions compare
     * unequal.
     */
    private var revision: Long = 0L
    var entries: MutableList<PitchEntry> = mutableListOf()

    /**
     * The order and position holders are nullable and start as null. equals treats null as
     * different from an empty list or map, so clearing one to empty and setting it to null are not
     * interchangeable.
     */
    var homeOrder: MutableList<String>? = null
    var awayOrder: MutableList<String>? = null

    var homePositions: MutableMap<Int, String>? = null
    var awayPositions: MutableMap<Int, String>? = null

    var homeDesignatedHitterID: String? = null
    var awayDesignatedHitterID: String? = null

    var homePitcherID: String? = null
    var awayPitcherID: String? = null
    /**
     * exitedPlayers is a Set, so unlike the Lists around it, the order of its elements never
     * affects equality or the hash.
     */
    var exitedPlayers: MutableSet<String> = mutableSetOf()

    /**
     * These maps are compared by key and value, so equality rests on BattingLine, PitchingLine and
     * FieldingLine equality for matching keys. Insertion order plays no part.
     */
    var batting: MutableMap<String, BattingLine> = mutableMapOf()
    var pitching: MutableMap<String, PitchingLine> = mutableMapOf()
    var fielding: MutableMap<String, FieldingLine> = mutableMapOf()
    var homeRunsByInning: MutableList<Int> = mutableListOf()
    var awayRunsByInning: MutableList<Int> = mutableListOf()
    var homeHits: Int = 0
    var awayHits: Int = 0
    var homeErrors: Int = 0
    var awayErrors: Int = 0

    var runnerPitcherIDs: MutableMap<String, String> = mutableMapOf()
    var unearnedRunnerIDs: MutableSet<String> = mutableSetOf()
    var automaticRunnerIDs: MutableSet<String> = mutableSetOf()
    var walkResponsiblePitcherID: String? = null
    var strikeoutResponsibleBatterID: String? = null

    var isFinal: Boolean = false
    var endReason: String? = null
    /**
     * Most timestamps here are nullable Longs that default to null, while clockElapsedMs,
     * updatedAt and createdAt default to 0L. equals compares all of them exactly, so a copy that
     * differs only in updatedAt is not equal to the original.
     */
    var endedAt: Long? = null
    var scheduledAt: Long? = null
    var playedAt: Long? = null
    var playedTimeZoneID: String = ""
    var dateRevisions: MutableList<String> = mutableListOf()
    private var pendingDecision: String? = null
    var halfEndedAwaitingDecision: Boolean = false
    var dismissedRunLimitHalf: String? = null
    var dismissedWalkOffHalf: String? = null
    var clockElapsedMs: Long = 0L
    var clockRunningSince: Long? = null
    private var clockHasStarted: Boolean = false
    var openingPitchRecorded: Boolean = false
    var practice: Boolean = false
    var appleSourceID: String? = null
    var isScheduled: Boolean = false
    var scheduledSetupPending: Boolean = false
    var startedAt: Long? = null
    var ourTeamID: String? = null
    var sharedRosterOrigin: SharedRosterOrigin? = null
    private var postgameSharingChoice: PostgameSharingChoice? = null

    /**
     * The journal, cursor, checkpoint, correction and history fields are private with no accessor,
     * so only code inside this class can assign them. Outside serialization, they matter only to
     * equals and hashCode.
     */
    private var journal: MutableList<RecordedCommand> = mutableListOf()
    private var cursor: Int = 0
    private var checkpoint: String? = null
    private var incompletePrefix: Boolean = false
    private var correctionRevisions: MutableList<String> = mutableListOf()
    private var historyRevisions: MutableList<HistoryRevision> = mutableListOf()
    private var correctionBoundary: Int = 0
    private var statisticsIncomplete: Boolean = false

    /**
     * pitcherInnings and the tiebreak properties use read-only interfaces, so through these
     * properties callers replace the whole value rather than editing it in place.
     * tiebreakRunnerBases compares with order, while tiebreakPlacementKeys compares without it.
     */
    var pitcherInnings: Map<String, Set<Int>> = emptyMap()

    var extraInningConfirmed: Boolean = false
    var tiebreakStartInning: Int? = null
    var tiebreakRunnerBases: List<Int> = emptyList()
    var tiebreakPlacementKeys: Set<String> = emptySet()
    var clockDisplayMode: String = ""
    var historySourceID: String? = null

    var updatedAt: Long = 0L
    var createdAt: Long = 0L

    /**
     * Compares the properties one at a time in declaration order and returns false at the first
     * mismatch. The identity check skips the walk when both references are the same object, and
     * the is-check rejects null and other types. Game is final, so any object that passes the
     * check is exactly a Game, which keeps the relation symmetric.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Game) return false

        // Every property the class declares appears in this chain and in hashCode. A property left
        // out of both would let games that differ only in it compare equal. A property left out of
        // just one would break the rule that equal objects share a hash.
        if (id != other.id) return false
        if (home != other.home) return false
        if (away != other.away) return false
        if (rules != other.rules) return false
        if (inning != other.inning) return false
        if (isTop != other.isTop) return false
        if (balls != other.balls) return false
        if (strikes != other.strikes) return false
        if (outs != other.outs) return false
        if (homeBatterIndex != other.homeBatterIndex) return false
        if (awayBatterIndex != other.awayBatterIndex) return false
        if (appearancePitches != other.appearancePitches) return false
        if (totalPitches != other.totalPitches) return false
        if (extraFoulUsed != other.extraFoulUsed) return false
        if (bases != other.bases) return false
        if (homeRuns != other.homeRuns) return false
        if (awayRuns != other.awayRuns) return false
        if (revision != other.revision) return false
        // entries compares as a list, so two games holding equal PitchEntry values in a different
        // order are unequal.
        if (entries != other.entries) return false
        if (homeOrder != other.homeOrder) return false
        if (awayOrder != other.awayOrder) return false
        if (homePositions != other.homePositions) return false
        if (awayPositions != other.awayPositions) return false
        if (homeDesignatedHitterID != other.homeDesignatedHitterID) return false
        if (awayDesignatedHitterID != other.awayDesignatedHitterID) return false
        if (homePitcherID != other.homePitcherID) return false
        if (awayPitcherID != other.awayPitcherID) return false
        if (exitedPlayers != other.exitedPlayers) return false
        if (batting != other.batting) return false
        if (pitching != other.pitching) return false
        if (fielding != other.fielding) return false
        if (homeRunsByInning != other.homeRunsByInning) return false
        if (awayRunsByInning != other.awayRunsByInning) return false
        if (homeHits != other.homeHits) return false
        if (awayHits != other.awayHits) return false
        if (homeErrors != other.homeErrors) return false
        if (awayErrors != other.awayErrors) return false
        if (runnerPitcherIDs != other.runnerPitcherIDs) return false
        if (unearnedRunnerIDs != other.unearnedRunnerIDs) return false
        if (automaticRunnerIDs != other.automaticRunnerIDs) return false
        if (walkResponsiblePitcherID != other.walkResponsiblePitcherID) return false
        if (strikeoutResponsibleBatterID != other.strikeoutResponsibleBatterID) return false
        if (isFinal != other.isFinal) return false
        if (endReason != other.endReason) return false
        if (endedAt != other.endedAt) return false
        if (scheduledAt != other.scheduledAt) return false
        if (playedAt != other.playedAt) return false
        if (playedTimeZoneID != other.playedTimeZoneID) return false
        if (dateRevisions != other.dateRevisions) return false
        if (pendingDecision != other.pendingDecision) return false
        if (halfEndedAwaitingDecision != other.halfEndedAwaitingDecision) return false
        if (dismissedRunLimitHalf != other.dismissedRunLimitHalf) return false
        if (dismissedWalkOffHalf != other.dismissedWalkOffHalf) return false
        if (clockElapsedMs != other.clockElapsedMs) return false
        if (clockRunningSince != other.clockRunningSince) return false
        if (clockHasStarted != other.clockHasStarted) return false
        if (openingPitchRecorded != other.openingPitchRecorded) return false
        if (practice != other.practice) return false
        if (appleSourceID != other.appleSourceID) return false
        if (isScheduled != other.isScheduled) return false
        if (scheduledSetupPending != other.scheduledSetupPending) return false
        if (startedAt != other.startedAt) return false
        if (ourTeamID != other.ourTeamID) return false
        if (sharedRosterOrigin != other.sharedRosterOrigin) return false
        if (postgameSharingChoice != other.postgameSharingChoice) return false
        // The private bookkeeping takes part in equality like any public field, so two games with
        // identical play state but different journal positions are not equal.
        if (journal != other.journal) return false
        if (cursor != other.cursor) return false
        if (checkpoint != other.checkpoint) return false
        if (incompletePrefix != other.incompletePrefix) return false
        if (correctionRevisions != other.correctionRevisions) return false
        if (historyRevisions != other.historyRevisions) return false
        if (correctionBoundary != other.correctionBoundary) return false
        if (statisticsIncomplete != other.statisticsIncomplete) return false
        if (pitcherInnings != other.pitcherInnings) return false
        if (extraInningConfirmed != other.extraInningConfirmed) return false
        if (tiebreakStartInning != other.tiebreakStartInning) return false
        if (tiebreakRunnerBases != other.tiebreakRunnerBases) return false
        if (tiebreakPlacementKeys != other.tiebreakPlacementKeys) return false
        if (clockDisplayMode != other.clockDisplayMode) return false
        if (historySourceID != other.historySourceID) return false
        if (updatedAt != other.updatedAt) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    /**
     * Folds each property's hash into result with result = 31 * result + h, in the same order as
     * equals. For example, if id hashes to a and home to b, the first step gives 31 * a + b. Int
     * arithmetic wraps silently on overflow, so long chains never throw.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + home.hashCode()
        result = 31 * result + away.hashCode()
        result = 31 * result + rules.hashCode()
        // An Int adds its own value, so inning 3 adds 3. On the JVM a Boolean adds 1231 for true
        // and 1237 for false, and a Long adds its high and low 32 bits combined with XOR.
        result = 31 * result + inning.hashCode()
        result = 31 * result + isTop.hashCode()
        result = 31 * result + balls.hashCode()
        result = 31 * result + strikes.hashCode()
        result = 31 * result + outs.hashCode()
        result = 31 * result + homeBatterIndex.hashCode()
        result = 31 * result + awayBatterIndex.hashCode()
        result = 31 * result + appearancePitches.hashCode()
        result = 31 * result + totalPitches.hashCode()
        result = 31 * result + extraFoulUsed.hashCode()
        result = 31 * result + bases.hashCode()
        result = 31 * result + homeRuns.hashCode()
        result = 31 * result + awayRuns.hashCode()
        result = 31 * result + revision.hashCode()
        result = 31 * result + entries.hashCode()
        // The ?: 0 makes a null property add 0. An empty list hashes to 1, so a null homeOrder and
        // an empty one usually give different results. An empty map hashes to 0, so null and empty
        // homePositions add the same 0 even though equals tells them apart.
        result = 31 * result + (homeOrder?.hashCode() ?: 0)
        result = 31 * result + (awayOrder?.hashCode() ?: 0)
        result = 31 * result + (homePositions?.hashCode() ?: 0)
        result = 31 * result + (awayPositions?.hashCode() ?: 0)
        result = 31 * result + (homeDesignatedHitterID?.hashCode() ?: 0)
        result = 31 * result + (awayDesignatedHitterID?.hashCode() ?: 0)
        result = 31 * result + (homePitcherID?.hashCode() ?: 0)
        result = 31 * result + (awayPitcherID?.hashCode() ?: 0)
        result = 31 * result + exitedPlayers.hashCode()
        result = 31 * result + batting.hashCode()
        result = 31 * result + pitching.hashCode()
        result = 31 * result + fielding.hashCode()
        result = 31 * result + homeRunsByInning.hashCode()
        result = 31 * result + awayRunsByInning.hashCode()
        result = 31 * result + homeHits.hashCode()
        result = 31 * result + awayHits.hashCode()
        result = 31 * result + homeErrors.hashCode()
        result = 31 * result + awayErrors.hashCode()
        result = 31 * result + runnerPitcherIDs.hashCode()
        result = 31 * result + unearnedRunnerIDs.hashCode()
        result = 31 * result + automaticRunnerIDs.hashCode()
        result = 31 * result + (walkResponsiblePitcherID?.hashCode() ?: 0)
        result = 31 * result + (strikeoutResponsibleBatterID?.hashCode() ?: 0)
        result = 31 * result + isFinal.hashCode()
        result = 31 * result + (endReason?.hashCode() ?: 0)
        result = 31 * result + (endedAt?.hashCode() ?: 0)
        result = 31 * result + (scheduledAt?.hashCode() ?: 0)
        result = 31 * result + (playedAt?.hashCode() ?: 0)
        result = 31 * result + playedTimeZoneID.hashCode()
        result = 31 * result + dateRevisions.hashCode()
        result = 31 * result + (pendingDecision?.hashCode() ?: 0)
        result = 31 * result + halfEndedAwaitingDecision.hashCode()
        result = 31 * result + (dismissedRunLimitHalf?.hashCode() ?: 0)
        result = 31 * result + (dismissedWalkOffHalf?.hashCode() ?: 0)
        result = 31 * result + clockElapsedMs.hashCode()
        result = 31 * result + (clockRunningSince?.hashCode() ?: 0)
        result = 31 * result + clockHasStarted.hashCode()
        result = 31 * result + openingPitchRecorded.hashCode()
        result = 31 * result + practice.hashCode()
        result = 31 * result + (appleSourceID?.hashCode() ?: 0)
        result = 31 * result + isScheduled.hashCode()
        result = 31 * result + scheduledSetupPending.hashCode()
        result = 31 * result + (startedAt?.hashCode() ?: 0)
        result = 31 * result + (ourTeamID?.hashCode() ?: 0)
        result = 31 * result + (sharedRosterOrigin?.hashCode() ?: 0)
        result = 31 * result + (postgameSharingChoice?.hashCode() ?: 0)
        // Every property, mutable collections included, feeds this result. The hash therefore
        // changes whenever any of them is reassigned or modified in place.
        result = 31 * result + journal.hashCode()
        result = 31 * result + cursor.hashCode()
        result = 31 * result + (checkpoint?.hashCode() ?: 0)
        result = 31 * result + incompletePrefix.hashCode()
        result = 31 * result + correctionRevisions.hashCode()
        result = 31 * result + historyRevisions.hashCode()
        result = 31 * result + correctionBoundary.hashCode()
        result = 31 * result + statisticsIncomplete.hashCode()
        result = 31 * result + pitcherInnings.hashCode()
        result = 31 * result + extraInningConfirmed.hashCode()
        result = 31 * result + (tiebreakStartInning?.hashCode() ?: 0)
        result = 31 * result + tiebreakRunnerBases.hashCode()
        result = 31 * result + tiebreakPlacementKeys.hashCode()
        result = 31 * result + clockDisplayMode.hashCode()
        result = 31 * result + (historySourceID?.hashCode() ?: 0)
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
