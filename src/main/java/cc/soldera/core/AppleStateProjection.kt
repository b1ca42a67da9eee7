/*
 * Converts a stored game JSON object and its nested state into a validated Game, along with the
 * state keys it leaves unmapped and a set of warning codes. read is the only way to build an
 * instance. It runs AppleStoredGameValidation on the stored object, decodes teams, rules, lineups,
 * base runners and stat lines through the private helpers, rebuilds the innings each pitcher
 * worked from the scoring events' situation snapshots, and then calls validate on the Game.
 * Malformed input throws rather than yielding a partial result, and view hands out the held Game
 * only as a fresh copy.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The private constructor means instances come only from read. value is reached only through view.
 * stored and state are the raw JSON the projection was built from. preservedOnlyFields lists state
 * keys that read carries but does not map, and warnings holds codes for data that did not carry
 * over fully.
 */
class AppleStateProjection private constructor(
    private val value: Game,
    val stored: JsonObject,
    val state: JsonObject,
    val preservedOnlyFields: Set<String>,
    val warnings: Set<String>
) {
    companion object {
        /**
         * Parses a JSON number of seconds, adds the fixed offset 978307200 seconds and returns
         * milliseconds, rounded down. For example, 1.2345 becomes 978307201.2345 s, then
         * 978307201234.5 ms, which floors to 978307201234. An absent value or JSON null gives
         * null. A string primitive fails the require, and a result outside Long range throws from
         * longValueExact.
         */
        internal fun date(value: JsonElement?): Long? = value?.takeIf { it !== JsonNull }?.jsonPrimitive?.let { number ->
            require(!number.isString)
            BigDecimal(number.content).plus(BigDecimal("978307200")).movePointRight(3)
                .setScale(0, RoundingMode.FLOOR).longValueExact()
        }
        /**
         * Absent keys and explicit JSON null are treated alike, so every helper built on this
         * falls back in both cases.
         */
        private fun optional(obj: JsonObject, key: String): JsonElement? = obj[key]?.takeIf { it !== JsonNull }
        /**
         * This is for required string fields: a missing key throws NoSuchElementException.
         */
        private fun text(obj: JsonObject, key: String): String = obj.getValue(key).jsonPrimitive.content
        /**
         * Missing or null gives the fallback, but a present value that is not an integer still
         * throws.
         */
        private fun number(obj: JsonObject, key: String, fallback: Int = 0): Int =
            optional(obj, key)?.jsonPrimitive?.int ?: fallback
        private fun flag(obj: JsonObject, key: String, fallback: Boolean = false): Boolean =
            optional(obj, key)?.jsonPrimitive?.boolean ?: fallback
        /**
         * A missing or null array reads as empty, so loops over optional collections simply do
         * nothing.
         */
        private fun array(obj: JsonObject, key: String): JsonArray =
            optional(obj, key)?.jsonArray ?: JsonArray(emptyList())
        private fun uuid(value: JsonElement): String = appleUUID(value.jsonPrimitive.content)
        private fun ids(value: JsonArray): List<String> = value.map(::uuid)
        /**
         * Decodes a flat array of alternating keys and values, so [3, a, 1, b] becomes {3: a, 1:
         * b}, with key turning each key element into a String. An odd length or a repeated key
         * fails the require, instead of a later value silently overwriting an earlier one.
         */
        private fun pairs(value: JsonArray, key: (JsonElement) -> String): Map<String, JsonElement> {
            require(value.size % 2 == 0) { "iOS 字典资料不完整" }
            val pairs = value.chunked(2).map { key(it[0]) to it[1] }
            require(pairs.map { it.first }.distinct().size == pairs.size) { "iOS 字典编号重复" }
            return pairs.toMap()
        }

        /**
         * Jersey labels come from jerseyNumbers, or from numbers when that key is absent. Each
         * label must parse to the matching number in the same order, so "07" beside 7 passes,
         * while "A" or a length mismatch fails. The display name prefers the Chinese name, then
         * the English one, then "#" plus the first label; with no labels at all, that label is
         * "—".
         */
        private fun player(p: JsonObject): Player {
            val numbers = array(p, "numbers").map { it.jsonPrimitive.int }
            val displayed = optional(p, "jerseyNumbers")?.jsonArray?.map { it.jsonPrimitive.content }
                ?: numbers.map(Int::toString)
            require(displayed.map(String::toIntOrNull) == numbers) { "背号标签与数字不一致" }
            val zh = text(p, "chineseName")
            val en = text(p, "englishName")
            val number = displayed.firstOrNull() ?: "—"
            return Player(uuid(p.getValue("id")),
                if (zh.isEmpty()) en.ifEmpty { "#$number" } else zh,
                number, en, number(p, "primaryPosition"), displayed, zh)
        }

        /**
         * The fourth argument is true for every team whose id differs from our, so when ourTeamID
         * is absent both teams get true. A missing city becomes empty and a missing shortName
         * reuses name.
         */
        private fun team(raw: JsonObject, our: String?): Team {
            val id = uuid(raw.getValue("id"))
            val players = array(raw, "players").map { player(it.jsonObject) }
            return Team(id, text(raw, "name"), players, uuid(raw.getValue("id")) != our,
                optional(raw, "city")?.jsonPrimitive?.content.orEmpty(),
                optional(raw, "shortName")?.jsonPrimitive?.content ?: text(raw, "name"))
        }

        /**
         * An unknown mode name makes GameMode.valueOf throw. fieldersCount must be exactly 10 for
         * slowPitch and 9 otherwise; a missing count reads as 0 and so fails.
         */
        internal fun rules(raw: JsonObject): Rules {
            val modeName = optional(raw, "mode")?.jsonPrimitive?.content ?: "standard"
            val mode = GameMode.valueOf(modeName)
            require(number(raw, "fieldersCount", 0) == if (mode == GameMode.slowPitch) 10 else 9) { "此守备人数暂不能映射为安卓规则" }
            // Defaults depend on mode. slowPitch starts counts at 1 ball and 1 strike and is timed
            // unless competitionFormat says otherwise; other modes start at 0-0 and play by
            // innings. The two-strike foul flag is true for any policy except outImmediately,
            // including a missing one.
            return Rules(mode,
                number(raw, "initialBalls", if (mode == GameMode.slowPitch) 1 else 0),
                number(raw, "initialStrikes", if (mode == GameMode.slowPitch) 1 else 0),
                number(raw, "coachPitchLimit", 6),
                optional(raw, "twoStrikeFoulPolicy")?.jsonPrimitive?.content != "outImmediately",
                number(raw, "scheduledInnings"),
                (optional(raw, "competitionFormat")?.jsonPrimitive?.content ?: if (mode == GameMode.slowPitch) "timed" else "innings") == "timed",
                optional(raw, "timeLimitMinutes")?.jsonPrimitive?.int,
                optional(raw, "inningsLimit")?.jsonPrimitive?.int,
                optional(raw, "halfInningRunLimit")?.jsonPrimitive?.int,
                optional(raw, "pitchLimit")?.jsonPrimitive?.int,
                optional(raw, "pitcherInningsLimit")?.jsonPrimitive?.int,
                optional(raw, "recordingMethod")?.jsonPrimitive?.content ?: "traditional",
                flag(raw, "usesDesignatedHitter"),
                flag(raw, "allowsTwoWayPlayer"),
                optional(raw, "timeWarningMinutes")?.jsonPrimitive?.int,
                optional(raw, "pitchWarningRemaining")?.jsonPrimitive?.int)
        }

        /**
         * Rules come from the state's rulesSnapshot when present, otherwise from the stored rules.
         * Every require, getValue and exact arithmetic step below can throw, so bad input ends the
         * read with an exception.
         */
        fun read(stored: JsonObject, state: JsonObject = stored.getValue("state").jsonObject): AppleStateProjection {
            AppleStoredGameValidation.validate(stored)
            val our = optional(stored, "ourTeamID")?.let(::uuid)
            val home = team(state.getValue("homeTeam").jsonObject, our)
            val away = team(state.getValue("awayTeam").jsonObject, our)
            val rulesRaw = optional(state, "rulesSnapshot")?.jsonObject ?: stored.getValue("rules").jsonObject
            val rules = rules(rulesRaw)
            // Maps fielding position to player id for one side, using the explicit fielding list
            // or, when that is absent, the batting order. Each id must be on that team's roster.
            // associateBy keeps only the last player for a shared position, so the size check
            // catches duplicates, and the key check demands exactly positions 1 through
            // rules.fielders.
            fun positions(side: String, order: List<String>, team: Team): Map<Int, String> {
                val explicit = optional(state, "${side}FieldingPlayerIDs")?.jsonArray?.let(::ids) ?: order
                val byId = team.players.associateBy { it.id }
                val mapped = explicit.associateBy { byId.getValue(it).position }
                require(mapped.size == explicit.size && mapped.keys == (1..rules.fielders).toSet()) { "守位无法完整映射" }
                return mapped
            }
            val homePlayers = ids(array(state, "homeBattingOrderIDs"))
            val awayPlayers = ids(array(state, "awayBattingOrderIDs"))
            // baseRunners pairs a base number with a runner object. The number becomes a string
            // only so pairs can check uniqueness, and is then parsed back. Base 1 goes to index 0,
            // so a runner on third fills index 2, and any base outside 1..3 fails.
            val bases = MutableList(3) { null as String? }
            for ((key, value) in pairs(array(state, "baseRunners")) { it.jsonPrimitive.int.toString() }) {
                val base = key.toInt()
                require(base in 1..3)
                bases[base - 1] = uuid(value.jsonObject.getValue("id"))
            }
            // Stat lines are keyed by player id and decoded with gameJson. The maps are kept
            // mutable for the Game.
            val battingRaw = pairs(array(state, "batting"), ::uuid)
            val batting = battingRaw.mapValues { gameJson.decodeFromJsonElement(BattingLine.serializer(), it.value) }.toMutableMap()
            val pitchingRaw = pairs(array(state, "pitching"), ::uuid)
            val pitching = pitchingRaw.mapValues { gameJson.decodeFromJsonElement(PitchingLine.serializer(), it.value) }.toMutableMap()
            val fielding = pairs(array(state, "fielding"), ::uuid).mapValues { gameJson.decodeFromJsonElement(FieldingLine.serializer(), it.value) }.toMutableMap()
            val homeRuns = array(state, "homeRunsByInning").map { it.jsonPrimitive.int }
            val awayRuns = array(state, "awayRunsByInning").map { it.jsonPrimitive.int }
            val events = array(state, "scoringEvents").map { it.jsonObject }
            val journal = optional(state, "historyJournal")?.jsonObject
            val journalOperations = journal?.let { array(it, "operations").size } ?: 0
            // clockElapsedSeconds holds decimal seconds, turned into whole milliseconds rounded
            // down, so "12.3456" gives 12345. An absent value means 0, and a negative result
            // fails.
            val clock = optional(state, "clockElapsedSeconds")?.jsonPrimitive?.content?.let {
                BigDecimal(it).movePointRight(3).setScale(0, RoundingMode.FLOOR).longValueExact()
            } ?: 0L
            require(clock >= 0) { "比赛计时无效" }
            // The stored startedAt feeds Game.startedAt, while the state's clockRunningSince feeds
            // clockRunningSince. clockHasStarted is true when that timestamp exists or elapsed
            // time is positive.
            val playedAt = date(optional(stored, "startedAt"))
            val startedAt = date(optional(state, "clockRunningSince"))
            // Translates the stored end-reason labels into the code names the Game uses. A label
            // not in this table makes getValue throw.
            val endReasonMap = mapOf("规定局数完成" to "regulation", "再见分结束" to "walkOff",
                "时间限制结束" to "timeLimit", "提前结束规则" to "mercyRule",
                "弃权结束" to "forfeit", "天气或场地原因" to "weather",
                "比赛中断" to "suspended", "记录员结束记录" to "scorerDecision")
            val placements = array(state, "tiebreakPlacementKeys").map { it.jsonPrimitive.content }.toMutableSet()
            // Tiebreak bases default to [2] when the key is absent or the list is empty.
            val tiebreakBases = optional(state, "tiebreakRunnerBases")?.jsonArray
                ?.map { it.jsonPrimitive.int }?.takeIf { it.isNotEmpty() } ?: listOf(2)
            // Each half key such as "10-top" gains one placement key per tiebreak base, so with
            // the default bases it adds "10-top-base2". The loop walks a snapshot list, because
            // adding to the set while iterating it would throw.
            placements.toList().filter { it.matches(Regex("[1-9][0-9]*-(?:top|bottom)")) }
                .forEach { side -> tiebreakBases.forEach { placements.add("$side-base$it") } }
            // Sums use addExact, so totals past Int range throw instead of wrapping. totalPitches
            // comes from the pitching lines and the run totals from the per-inning lists. Missing
            // keys default to inning 1, the top half, time zone Asia/Shanghai,
            // openingPitchRecorded true, and display mode remaining for timed rules or elapsed
            // otherwise. isScheduled holds when stored status equals 2. incompletePrefix takes the
            // journal's legacyPrefix when a journal exists; otherwise it is true whenever scoring
            // events exist. revision falls back to the journal's operation count, or 0 without a
            // journal.
            var game = Game(
                id = uuid(stored.getValue("id")), home = home, away = away, rules = rules,
                inning = number(state, "inning", 1),
                isTop = flag(state, "isTop", true), balls = number(state, "balls"), strikes = number(state, "strikes"),
                outs = number(state, "outs"), homeBatterIndex = number(state, "homeBatterIndex"),
                awayBatterIndex = number(state, "awayBatterIndex"),
                appearancePitches = number(state, "plateAppearancePitchCount"),
                totalPitches = pitching.values.fold(0) { sum, line -> Math.addExact(sum, line.pitches) },
                extraFoulUsed = flag(state, "extraFoulUsed"),
                bases = bases,
                homeRuns = homeRuns.fold(0, Math::addExact), awayRuns = awayRuns.fold(0, Math::addExact),
                homeHits = number(state, "homeHits"), awayHits = number(state, "awayHits"),
                homeErrors = number(state, "homeErrors"), awayErrors = number(state, "awayErrors"),
                homeOrder = homePlayers, awayOrder = awayPlayers,
                homePositions = positions("home", homePlayers, home),
                awayPositions = positions("away", awayPlayers, away),
                homeDesignatedHitterID = optional(state, "homeDesignatedHitterID")?.let(::uuid),
                awayDesignatedHitterID = optional(state, "awayDesignatedHitterID")?.let(::uuid),
                homePitcherID = optional(state, "activeHomePitcherID")?.let(::uuid),
                awayPitcherID = optional(state, "activeAwayPitcherID")?.let(::uuid),
                exitedPlayers = (ids(array(state, "homeExitedPlayerIDs")) + ids(array(state, "awayExitedPlayerIDs"))).toSet(),
                batting = batting, pitching = pitching, fielding = fielding,
                homeRunsByInning = homeRuns, awayRunsByInning = awayRuns,
                runnerPitcherIDs = pairs(array(state, "runnerPitcherIDs"), ::uuid).mapValues { uuid(it.value) }.toMutableMap(),
                unearnedRunnerIDs = ids(array(state, "unearnedRunnerIDs")).toSet(),
                automaticRunnerIDs = ids(array(state, "automaticRunnerIDs")).toSet(),
                walkResponsiblePitcherID = optional(state, "walkResponsiblePitcherID")?.let(::uuid),
                strikeoutResponsibleBatterID = optional(state, "strikeoutResponsibleBatterID")?.let(::uuid),
                isFinal = flag(state, "isFinal"), endReason = optional(state, "endReason")?.jsonPrimitive?.content?.let { endReasonMap.getValue(it) },
                endedAt = date(optional(state, "endedAt")),
                scheduledAt = date(optional(stored, "scheduledAt")),
                playedAt = date(optional(stored, "playedAt")),
                playedTimeZoneID = optional(stored, "playedTimeZoneID")?.jsonPrimitive?.content ?: "Asia/Shanghai",
                dateRevisions = array(stored, "dateRevisions").map { it.toString() },
                pendingDecision = optional(state, "pendingDecision")?.jsonPrimitive?.content,
                halfEndedAwaitingDecision = flag(state, "halfEndedAwaitingDecision"),
                dismissedRunLimitHalf = optional(state, "dismissedRunLimitHalf")?.jsonPrimitive?.content,
                dismissedWalkOffHalf = optional(state, "dismissedWalkOffHalf")?.jsonPrimitive?.content,
                clockElapsedMs = clock, clockRunningSince = startedAt,
                clockHasStarted = startedAt != null || clock > 0,
                openingPitchRecorded = optional(stored, "openingPitchRecorded")?.jsonPrimitive?.boolean ?: true,
                isScheduled = number(stored, "status") == 2,
                startedAt = playedAt, ourTeamID = our,
                incompletePrefix = journal?.let { flag(it, "legacyPrefix") } ?: events.isNotEmpty(),
                revision = optional(stored, "revision")?.jsonPrimitive?.long ?: journalOperations.toLong(),
                statisticsIncomplete = flag(state, "statisticsIncomplete"),
                extraInningConfirmed = flag(state, "extraInningConfirmed"),
                tiebreakStartInning = optional(state, "tiebreakStartInning")?.jsonPrimitive?.int,
                tiebreakRunnerBases = tiebreakBases, tiebreakPlacementKeys = placements,
                clockDisplayMode = optional(state, "clockDisplayMode")?.jsonPrimitive?.content
                    ?: if (rules.timed) "remaining" else "elapsed",
                historySourceID = optional(stored, "historySourceID")?.let(::uuid),
                createdAt = requireNotNull(date(stored.getValue("createdAt"))),
                updatedAt = requireNotNull(date(stored.getValue("updatedAt"))))
            // Rebuilds the set of innings each pitcher worked by walking situation snapshots.
            // Coach-pitch games skip this and keep an empty map.
            var usage: Map<String, Set<Int>> = emptyMap()
            var firstPitcherEventMissing = false
            if (rules.mode != GameMode.coachPitch) {
                val map = mutableMapOf<String, Set<Int>>()
                var previousDefense: Int? = null
                // Credits the defending pitcher with the snapshot's inning. In a top half the home
                // pitcher is on the mound; in a bottom half, the away pitcher. A missing snapshot
                // or pitcher marks the history incomplete and adds nothing.
                fun include(obj: JsonObject?) {
                    val pitcher = if (obj == null) null else {
                        optional(obj, if (flag(obj, "isTop", true)) "activeHomePitcherID" else "activeAwayPitcherID")?.let(::uuid)
                    }
                    if (obj == null || pitcher == null) { firstPitcherEventMissing = true; return }
                    val inning = number(obj, "inning", 1)
                    // Numbers defensive halves from 0: inning 1 top is 0, inning 1 bottom is 1,
                    // and inning 3 bottom is 5.
                    val defense = (inning - 1) * 2 + if (!flag(obj, "isTop", true)) 1 else 0
                    // Defensive halves must begin with the first half and then advance at most one half at a time.
                    val previous = previousDefense
                    // The first snapshot must be half 0, and later ones may repeat a half or move
                    // to the next one. A jump from 1 to 3, or a step back, flags incomplete
                    // history, but the pitcher is still credited.
                    if (previous == null && defense != 0 || previous != null && (defense < previous || defense > previous + 1)) {
                        firstPitcherEventMissing = true
                    }
                    previousDefense = defense
                    map[pitcher] = (map[pitcher] ?: emptySet()) + inning
                }
                var sawPlay = false
                var replayable = false
                // Once a PLAY, a play-type category or a HALF-END or RESUME notation appears,
                // replayable stays true. That event and every later one except PREGAME-LINEUP then
                // contribute their before and after situations, while earlier events are ignored.
                // A non-lineup event without a category throws from text.
                for (value in array(state, "scoringEvents")) {
                    val event = value.jsonObject
                    val notation = optional(event, "notation")?.jsonPrimitive?.content
                    if (notation == "PREGAME-LINEUP") continue
                    if (notation == "PLAY") { sawPlay = true; replayable = true }
                    if (text(event, "category") in setOf("pitch", "battedBall", "runner", "out", "violation", "tiebreak") ||
                        notation in listOf("HALF-END", "RESUME")) replayable = true
                    if (replayable) {
                        include(optional(event, "beforeSituation")?.jsonObject)
                        include(optional(event, "afterSituation")?.jsonObject)
                    }
                }
                // True when the saved state shows no sign that play has started.
                val noTrace = optional(state, "clockRunningSince") == null &&
                    optional(state, "clockElapsedSeconds") == null && number(state, "inning", 1) <= 1 &&
                    flag(state, "isTop", true) && number(state, "outs") <= 0 && array(state, "baseRunners").isEmpty() &&
                    array(state, "homeRunsByInning").none { it.jsonPrimitive.int > 0 } &&
                    array(state, "awayRunsByInning").none { it.jsonPrimitive.int > 0 } && listOf("batting", "pitching").all { key ->
                        array(state, key).chunked(2).all { pair -> pair[1].jsonObject.values.all { it.jsonPrimitive.int == 0 } }
                    }
                // The current state is added as the final snapshot when events were replayable or
                // the state shows play has begun. If no PLAY event was seen, the inning history is
                // still marked incomplete, as when only pitch events were recorded or the state
                // alone shows an out.
                val bootstrap = !noTrace
                if (replayable || bootstrap) {
                    include(state)
                    if (!sawPlay) firstPitcherEventMissing = true
                }
                usage = map
            }
            // pitcherInnings is assigned after construction, and validate runs only once it is in
            // place.
            game.pitcherInnings = usage.toMutableMap()
            game.validate()
            // These warning codes mark data the projection could not carry over in full; none of
            // them stops the read.
            val lossy = mutableSetOf<String>()
            if (firstPitcherEventMissing) lossy.add("pitcherInningHistoryIncomplete")
            if (rules.mode == GameMode.coachPitch) lossy.add("totalPitchesRequiresJournalReplay")
            if (flag(stored, "isSpectator")) lossy.add("spectator")
            if (optional(stored, "sharedTeamID") != null || optional(stored, "sharedGameID") != null) {
                lossy.add("sharedAuthorizationNotGranted")
            }
            if (flag(state, "pitchingOutsReviewRequired")) lossy.add("pitchingOutsReviewRequired")
            // A missing pitchingOutsAccountingVersion reads as 0, so it also raises this warning.
            if (number(state, "pitchingOutsAccountingVersion") != 2) lossy.add("legacyPitchingOutsAccounting")
            if ((home.players + away.players).any { it.jerseyNumbers.isEmpty() }) lossy.add("emptyJerseyNumber")
            if (optional(stored, "playedTimeZoneID") == null) lossy.add("timeZoneAbsentInSource")
            // These are the state keys that read maps into the Game. Every other state key is
            // reported in preservedOnlyFields, together with three nested field names that are
            // listed whatever the input holds.
            val implemented = setOf("homeTeam", "awayTeam", "rulesSnapshot", "scheduledInnings", "inning", "isTop", "balls",
                "strikes", "outs", "homeBatterIndex", "awayBatterIndex", "plateAppearancePitchCount", "extraFoulUsed",
                "baseRunners", "homeRunsByInning", "awayRunsByInning", "homeHits", "awayHits", "homeErrors",
                "awayErrors", "homeBattingOrderIDs", "awayBattingOrderIDs", "homeFieldingPlayerIDs",
                "awayFieldingPlayerIDs", "activeHomePitcherID", "activeAwayPitcherID", "homeDesignatedHitterID",
                "awayDesignatedHitterID", "homeExitedPlayerIDs", "awayExitedPlayerIDs", "batting", "pitching",
                "fielding", "runnerPitcherIDs", "unearnedRunnerIDs", "automaticRunnerIDs", "walkResponsiblePitcherID",
                "strikeoutResponsibleBatterID", "isFinal", "endReason", "endedAt", "pendingDecision",
                "halfEndedAwaitingDecision", "dismissedRunLimitHalf", "dismissedWalkOffHalf", "clockElapsedSeconds",
                "clockRunningSince", "clockDisplayMode", "statisticsIncomplete", "extraInningConfirmed",
                "tiebreakStartInning", "tiebreakRunnerBases", "tiebreakPlacementKeys")
            return AppleStateProjection(game, stored, state,
                state.keys - implemented + setOf("baseRunners.playerSnapshots", "homeTeam.isDemo", "awayTeam.isDemo"), lossy)
        }
    }

    /** Returns an independent copy of the projected game. */
    fun view(): Game = gameJson.decodeFromString(Game.serializer(), gameJson.encodeToString(Game.serializer(), value))
}
