/*
 * Holds the whole serializable state of one game: teams, rules, ball-strike-out count, bases,
 * per-inning scores, batting orders, fielding positions, clock and scheduling flags.
 * `remainingRuns`, `situation` and `elapsed` derive values from that state without changing it.
 * `validate` checks it in one of two modes: a pending scheduled game, which must carry nothing
 * beyond its setup fields, or a game under way, whose count, bases, scores, positions and orders
 * must agree with the two rosters.
 */
package cc.soldera.core

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class Game(
    val id: String,
    var home: Team,
    var away: Team,
    var rules: Rules,
    var inning: Int = 0,
    var isTop: Boolean = false,
    var balls: Int = rules.initialBalls,
    var strikes: Int = rules.initialStrikes,
    var outs: Int = 0,
    var bases: List<String?> = emptyList(),
    var homeRuns: Int = 0,
    var awayRuns: Int = 0,
    var revision: Long = 0,
    var homeOrder: List<String>? = null,
    var awayOrder: List<String>? = null,
    var homePositions: Map<Int, String>? = null,
    var awayPositions: Map<Int, String>? = null,
    var homeRunsByInning: List<Int> = emptyList(),
    var awayRunsByInning: List<Int> = emptyList(),
    var scheduledAt: Long? = null,
    var playedTimeZoneID: String = "",
    var clockElapsedMs: Long = 0,
    var clockRunningSince: Long? = null,
    var practice: Boolean = false,
    var appleSourceID: String? = null,
    var isScheduled: Boolean = false,
    var scheduledSetupPending: Boolean = false,
    var ourTeamID: String? = null,
    var sharedRosterOrigin: SharedRosterOrigin? = null,
    var postgameSharingChoice: PostgameSharingChoice? = null,
    var updatedAt: Long = 0,
    var createdAt: Long = 0,
) {
    val remainingRuns: Int
        get() {
            // With no per-half run cap in the rules, `Int.MAX_VALUE` is returned, so callers see
            // no limit.
            val limit = rules.halfRunLimit ?: return Int.MAX_VALUE
            val current = if (isTop) awayRunsByInning else homeRunsByInning
            // `inning` is 1-based, so `inning - 1` picks the current half's entry; a missing
            // entry, as in inning 0 or a list not yet extended, counts as 0 runs. With a limit of
            // 5, 3 scored gives 2, while 7 scored is clamped to 0.
            val scored = current.getOrElse(inning - 1) { 0 }
            return (limit - scored).coerceAtLeast(0)
        }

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

    /**
     * Adds the time since the clock started, if it is running, to the stored total. For example,
     * 10000 stored, running since 5000, at 8000 gives 13000; an `at` before the start adds 0.
     */
    fun elapsed(at: Long): Long =
        clockElapsedMs + (clockRunningSince?.let { (at - it).coerceAtLeast(0) } ?: 0)

    fun validate() {
        if (scheduledSetupPending) {
            require(id.isNotBlank() && isScheduled && scheduledAt != null && scheduledAt!! > 0 &&
                !practice && appleSourceID == null)
            // `ZoneId.of` throws for an unknown zone ID, so this rejects a bad `playedTimeZoneID`.
            ZoneId.of(playedTimeZoneID)
            require(home.id.isNotBlank() && away.id.isNotBlank() && home.id != away.id)
            require(home.name.isNotBlank() && away.name.isNotBlank() &&
                !home.archived && !away.archived)
            val ids = (home.players + away.players).map { it.id }
            // Player IDs must be unique across both teams together, not just within each team.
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
            // Returns early because a pending game keeps defaults such as inning 0 and empty
            // bases, which the checks below would reject.
            return
        }
        sharedRosterOrigin?.validate(this)
        // When present, the source ID must be exactly 64 lowercase hex characters.
        appleSourceID?.let { require(Regex("[a-f0-9]{64}").matches(it)) { "iOS 来源编号无效" } }
        require(home.players.isNotEmpty() && away.players.isNotEmpty() && home.id != away.id)
        require(home.players.map { it.id }.distinct().size == home.players.size)
        require(away.players.map { it.id }.distinct().size == away.players.size)
        val activeHome = home.players.map { it.id }
        val activeAway = away.players.map { it.id }
        require(activeHome.intersect(activeAway.toSet()).isEmpty())
        // Exactly three base slots are required, so the default empty list fails; no runner may
        // occupy two bases.
        require(bases.size == 3 && bases.filterNotNull().distinct().size == bases.filterNotNull().size)
        require(bases.filterNotNull().all { id -> battingTeam.players.any { it.id == id } })
        // `outs` may reach 3, so a half that has just ended still validates.
        require(balls in 0..3 && strikes in 0..2 && outs in 0..3 && inning >= 1)
        require(homeRunsByInning.sum() == homeRuns && awayRunsByInning.sum() == awayRuns)
        listOf(home to homePositions, away to awayPositions).forEach { (team, positions) ->
            if (positions == null) return@forEach
            // When positions are set, the keys must be exactly 1 through `rules.fielders`, each
            // filled by a different player.
            require(positions.keys == (1..rules.fielders).toSet() && positions.values.distinct().size == rules.fielders)
            require(positions.values.all { id -> team.players.any { it.id == id } })
        }
        require(homeRuns >= 0 && awayRuns >= 0)
        require(homeRunsByInning.all { it >= 0 } && awayRunsByInning.all { it >= 0 })
        // A null order falls back to the roster's own order.
        val appliedHomeOrder = homeOrder ?: home.players.map { it.id }
        val appliedAwayOrder = awayOrder ?: away.players.map { it.id }
        listOf(home to appliedHomeOrder, away to appliedAwayOrder).forEach { (team, order) ->
            require(order.isNotEmpty() && order.distinct() == order)
            require(order.all { id -> team.players.any { it.id == id } })
        }
    }
}
