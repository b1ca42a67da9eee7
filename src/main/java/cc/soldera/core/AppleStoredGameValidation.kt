/*
 * Validates a stored game snapshot held as a parsed JSON tree, throwing an exception on the first
 * missing field, wrong JSON type, out-of-range value or broken cross-reference, and returning
 * nothing on success. validate walks the top-level object, derives the slow-pitch flag from rules
 * and passes it, with the status-2 flag, into the state check and the correction-history check.
 * Every field read goes through the small accessors at the bottom, which treat a JSON null like an
 * absent key and accept only the exact JSON type expected. Correction journals embed Base64
 * checkpoints that are decoded and validated again as complete states.
 */
package cc.soldera.core

import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 对 Apple 落库的比赛数据做结构化校验，包括字段缺失和跨对象的语义矛盾。 */
object AppleStoredGameValidation {
    /**
     * Order matters: rules must run before state because its return value decides the slow-pitch
     * checks, and validateCorrections runs last because it needs the state object and the same
     * flag. Status 2 is passed on as the scheduled flag, which relaxes the roster and slow-pitch
     * completeness checks; statuses 0 and 1 get the strict checks.
     */
    fun validate(stored: JsonObject) {
        id(stored, "id")
        listOf("createdAt", "updatedAt").forEach { date(stored, it) }
        listOf("scheduledAt", "startedAt", "playedAt").forEach {
            // Each of these dates is optional, but when present it must be a finite JSON number
            // rather than a string.
            optional(stored, it)?.let { value -> date(value, it) }
        }
        optional(stored, "playedTimeZoneID")?.let { zone(it, "比赛时区") }
        // A missing dateRevisions key yields an empty array, so snapshots without revisions pass;
        // each present revision needs all three dates and a time zone that ZoneId.of accepts.
        array(stored, "dateRevisions", true).forEach { item ->
            val revision = item.jsonObject
            listOf("changedAt", "previousDate", "playedAt").forEach {
                date(revision, it)
            }
            zone(required(revision, "timeZoneID"), "比赛时间更正时区")
            optional(revision, "previousTimeZoneID")?.let { zone(it, "原比赛时区") }
        }
        text(stored, "seasonID"); bool(stored, "isHome")
        optional(stored, "isSpectator")?.let { boolean(it, "isSpectator") }
        optional(stored, "postgameUploadTeamID")?.let { uuid(it) }
        optional(stored, "postgameTargetConfigured")
            ?.let { boolean(it, "postgameTargetConfigured") }
        listOf(
            "ourTeamID", "opponentTeamID", "sharedTeamID",
            "sharedGameID", "historySourceID"
        ).forEach { optional(stored, it)?.let(::uuid) }
        // revision may be absent or null, but when present must be a non-negative Int.
        optional(stored, "revision")?.let { number(it, "revision", 0..Int.MAX_VALUE) }
        val status = number(stored, "status", 0..2)
        // Only the top-level rules decide slow pitch; a rulesSnapshot inside state is checked
        // later, but its result is ignored.
        val slow = rules(obj(stored, "rules"), status == 2)
        val state = obj(stored, "state")
        state(state, slow, status == 2)
        lineup(array(stored, "lineup"))
        // secondaryLineup gets the same duplicate and range checks as lineup, only when it is
        // present and not null.
        optional(stored, "secondaryLineup")?.jsonArray?.let(::lineup)
        validateCorrections(state, slow)
    }

    /**
     * Requires every counter listed in battingFields to be present as an integer from 0 to
     * 1,000,000; extra keys are ignored.
     */
    fun validateBattingLine(line: JsonObject) = counts(line, battingFields)

    /** 校验比赛规则；返回是否为慢垒，供状态和顶层快照做跨对象判断。 */
    private fun rules(value: JsonObject, scheduled: Boolean): Boolean {
        // mode defaults to standard when absent, and competitionFormat defaults to timed for slow
        // pitch and to innings otherwise.
        number(value, "scheduledInnings", 1..10_000)
        val fieldersCount = number(value, "fieldersCount", 1..99)
        val mode = enum(value, "mode", setOf("standard", "coachPitch", "slowPitch"), true) ?: "standard"
        val slow = mode == "slowPitch"
        // Absent initial counts fall back to 1 for slow pitch and 0 otherwise before the range
        // check, so a slow-pitch rule with no initialBalls is read as 1 and passes 0..3.
        number(optional(value, "initialBalls") ?: JsonPrimitive(if (slow) 1 else 0), "初始坏球", 0..3)
        number(optional(value, "initialStrikes") ?: JsonPrimitive(if (slow) 1 else 0), "初始好球", 0..2)
        val twoStrikeFoulPolicy = enum(
            value,
            "twoStrikeFoulPolicy",
            setOf("outImmediately", "oneExtraFoul"),
            true
        )
        val competitionFormat = enum(value, "competitionFormat", setOf("innings", "timed"), true)
            ?: if (slow) "timed" else "innings"
        val timedCompetition = competitionFormat == "timed"
        enum(value, "recordingMethod", setOf("traditional", "situation"), true)
        listOf("usesDesignatedHitter", "allowsTwoWayPlayer").forEach {
            optional(value, it)?.let { element -> boolean(element, it) }
        }
        listOf(
            "timeLimitMinutes", "timeWarningMinutes", "pitchLimit",
            "pitchWarningRemaining", "pitcherInningsLimit"
        ).forEach { optional(value, it)?.let { item -> number(item, it, 0..1_000_000) } }
        optional(value, "halfInningRunLimit")?.let { number(it, "半局得分上限", 1..99) }
        optional(value, "coachPitchLimit")?.let { number(it, "教练投手球数上限", 1..20) }
        optional(value, "inningsLimit")?.let { number(it, "局数上限", 1..10_000) }
        // Slow pitch always needs exactly 10 fielders; when the game is not scheduled it also
        // needs a two-strike foul policy and, for timed play, a timeLimitMinutes of at least 1,
        // even though the generic check above allowed 0.
        if (slow) {
            require(fieldersCount == 10) { "慢垒守备人数无效" }
            if (!scheduled) {
                requireNotNull(twoStrikeFoulPolicy) { "慢垒界外规则尚未补齐" }
                if (timedCompetition) {
                    requireNotNull(optional(value, "timeLimitMinutes")) { "慢垒时间赛时长缺失" }
                        .let { number(it, "比赛时长", 1..1_000_000) }
                }
            }
        }
        return slow
    }

    /** 校验对局状态；包含局势、名单、统计和每条比赛记录的完整引用关系。 */
    private fun state(value: JsonObject, slow: Boolean, scheduled: Boolean) {
        // team returns each side's map from player ID to primary position, which later checks use
        // for lineup membership and slow-pitch positions.
        val home = obj(value, "homeTeam")
        val away = obj(value, "awayTeam")
        val homePlayers = team(home); val awayPlayers = team(away)
        require(id(home, "id") != id(away, "id")) { "比赛双方相同" }
        // Player IDs must be unique across both teams combined, so the same ID on the home and
        // away rosters is rejected even when each roster is unique on its own.
        unique(homePlayers.keys.toList() + awayPlayers.keys.toList(), "比赛球员编号重复")
        situation(value)
        number(value, "scheduledInnings", 1..10_000)
        listOf("homeHits", "awayHits", "homeErrors", "awayErrors").forEach {
            number(value, it, 0..1_000_000)
        }
        bool(value, "isFinal")
        optional(value, "rulesSnapshot")?.let { rules(it.jsonObject, scheduled) }
        enum(value, "clockDisplayMode", setOf("elapsed", "remaining"), true)
        enum(value, "endReason", setOf("规定局数完成", "再见分结束", "时间限制结束", "提前结束规则", "弃权结束", "天气或场地原因", "比赛中断", "记录员结束记录"), true)
        enum(value, "pendingDecision", setOf("runLimit", "regulationHalf", "walkOff"), true)
        listOf("clockRunningSince", "endedAt").forEach { optional(value, it)?.let { element -> date(element, it) } }
        // The elapsed clock may be fractional but must lie within the inclusive range shown; the
        // throw on the right of || turns an out-of-range value into an error, since the boolean
        // result is otherwise discarded.
        optional(value, "clockElapsedSeconds")?.let { decimal(it, "计时") in 0.0..3.1536E8 || throw IllegalArgumentException("计时无效") }
        optional(value, "plateAppearancePitchCount")?.let { number(it, "打席投球数", 0..1_000_000) }
        // The same checks run for each side: batting order IDs must be unique roster members, and
        // unless the game is scheduled both the roster and the batting order must be non-empty.
        listOf("home" to homePlayers, "away" to awayPlayers).forEach { (side, players) ->
            val batting = ids(value, "${side}BattingOrderIDs")
            unique(batting, "打序球员重复"); require(players.keys.containsAll(batting)) { "打序球员不存在" }
            require(scheduled || players.isNotEmpty() && batting.isNotEmpty()) { "已开始比赛缺少名单" }
            val fielders = optional(value, "${side}FieldingPlayerIDs")?.jsonArray?.map(::uuid)
            fielders?.let { unique(it, "守备球员重复"); require(players.keys.containsAll(it)) { "守备球员不存在" } }
            val active = if (side == "home") homePlayers else awayPlayers
            if (slow && !scheduled) {
                // 完整慢垒必须用 10 人且守位 1...10 不重复。
                require(fielders != null && fielders.size == 10) { "慢垒 10 人守备不完整" }
                // Fielder IDs are mapped to their primary positions, which must cover 1 through 10
                // exactly; for example ten fielders whose positions are 1..9 plus a second 9 give
                // a set of nine values and fail. IDs missing from the roster were already rejected
                // above.
                require(fielders.mapNotNull(active::get).toSet() == (1..10).toSet()) { "慢垒守位不完整或重复" }
            }
            optional(value, "active${side.replaceFirstChar { it.uppercase() }}PitcherID")?.let {
                require(active.containsKey(uuid(it))) { "投手不存在" }
            }
        }
        // baseRunners is a flat base/player list such as [1, playerA, 3, playerB]; each player
        // object is checked again, its ID must be unique among runners, and it must belong to the
        // batting side, which is away when isTop is true.
        pairs(array(value, "baseRunners"), "垒况", ::slotKey).values
            .map { player(it.jsonObject).first }.also { unique(it, "跑者重复") }.let {
                // 垒上跑者只能来自当前进攻方。
                require((if (bool(value, "isTop")) awayPlayers else homePlayers).keys.containsAll(it)) { "垒上球员不存在" }
            }
        // batting, pitching and fielding are flat playerID/line lists; each line must carry every
        // counter of its field set.
        listOf("batting" to battingFields, "pitching" to pitchingFields, "fielding" to fieldingFields)
            .forEach { (key, fields) -> pairs(array(value, key), key, ::uuid).values.forEach { counts(it.jsonObject, fields) } }
        val log = array(value, "playLog").map { it.jsonObject }
        unique(log.map { id(it, "id") }, "日志编号重复")
        log.forEach { number(it, "inning", 1..10_000); bool(it, "isTop"); date(it, "timestamp"); text(it, "text"); bool(it, "isIncomplete") }
        // scoringEvents may be absent; each event needs a unique ID and a category from
        // categories, while its optional references only have to be well-formed IDs here.
        val events = array(value, "scoringEvents", true).map { it.jsonObject }
        unique(events.map { id(it, "id") }, "事件编号重复")
        events.forEach { event ->
            number(event, "inning", 1..10_000); bool(event, "isTop"); date(event, "timestamp"); text(event, "title")
            bool(event, "needsReview")
            val category = enum(event, "category", categories)
            enum(event, "resolvedOutcome", Outcome.entries.map(Outcome::title).toSet(), true)
            enum(event, "ballStatus", setOf("活球", "死球", "延迟死球", "按裁判宣判"), true)
            listOf(
                "logEntryID", "primaryPlayerID", "secondaryPlayerID",
                "plateAppearanceBatterID", "plateAppearanceID"
            ).forEach {
                optional(event, it)?.let(::uuid)
            }
            array(event, "runnerMovements").forEach {
                it.jsonObject.let { item ->
                    id(item, "playerID"); text(item, "origin"); text(item, "destination")
                }
            }
            optional(event, "automaticRunnerRuns")
                ?.let { number(it, "自动跑者得分", 0..1_000_000) }
            // A batted-ball observation is allowed only on events of category battedBall; bunts
            // are rejected for slow pitch inside observation.
            optional(event, "battedBall")?.jsonObject?.let { observation ->
                require(category == "battedBall") { "击球观察事件类型无效" }
                observation(observation, slow)
                // A fielding block also needs a precision other than unknown and a status;
                // noFielding is accepted only when resolvedOutcome is the 本垒打 literal, and an 对方失误
                // outcome needs either a pending status or an errorPosition.
                optional(observation, "fielding")?.jsonObject?.let { fielding ->
                    require(text(observation, "precision") != "unknown" && optional(fielding, "status") != null) { "击球守备观察无效" }
                    require(text(fielding, "status") != "noFielding" || optional(event, "resolvedOutcome")?.let { text(it, "击球结果") } == "本垒打") { "无守备处理只适用于全垒打" }
                    require(optional(event, "resolvedOutcome")?.let { text(it, "击球结果") } != "对方失误" || text(fielding, "status") == "pending" || optional(fielding, "errorPosition") != null) { "失误责任缺失" }
                }
            }
            listOf("beforeSituation", "afterSituation").forEach { key ->
                optional(event, key)?.jsonObject?.let { situation(it) }
            }
        }
        // Plate appearance references are checked only when the plateAppearances array exists;
        // previous segments, the current appearance and each event's plateAppearanceID must then
        // name an ID from this array.
        optional(value, "plateAppearances")?.jsonArray?.let { array ->
            val appearances = array.map { it.jsonObject }
            val ids = appearances.map { id(it, "id") }
            unique(ids, "打席标识重复")
            appearances.forEach { appearance ->
                number(appearance, "inning", 1..10_000); bool(appearance, "isTop")
                ids(appearance, "batterIDs"); bool(appearance, "completed"); bool(appearance, "interrupted")
                optional(appearance, "previousSegmentID")?.let { require(ids.contains(uuid(it))) { "前段打席标识不存在" } }
            }
            optional(value, "currentPlateAppearanceID")?.let { require(ids.contains(uuid(it))) { "当前打席标识不存在" } }
            events.forEach { event -> optional(event, "plateAppearanceID")?.let { require(ids.contains(uuid(it))) { "事件关联打席不存在" } } }
        }
    }

    /**
     * Collects the live historyJournal, if any, and the previousJournal stored on every correction
     * revision, then validates each of them against the current state.
     */
    private fun validateCorrections(state: JsonObject, slow: Boolean) {
        val revisions = array(state, "correctionRevisions", true).map { it.jsonObject }
        unique(revisions.map { id(it, "id") }, "更正记录编号重复")
        // listOfNotNull turns a missing or null historyJournal into an empty list, so a snapshot
        // with neither journal nor revisions passes with no journal work.
        val history = listOfNotNull(optional(state, "historyJournal")?.jsonObject)
        val previousJournals = revisions.map { revision ->
            date(revision, "date"); text(revision, "reason")
            unique(ids(revision, "appliedOperationIDs"), "更正操作编号重复")
            array(revision, "summary").forEach { text(it, "更正摘要") }
            obj(revision, "previousJournal")
        }
        // hasOpeningSwap is computed over all journals together, so one swapOpeningSides command
        // in any journal lets every journal's checkpoint use swapped sides.
        val journals = history + previousJournals
        // 任一账本含开局换边操作时，检查点可按换边后的双方顺序匹配。
        val hasOpeningSwap = journals.any { journal ->
            array(journal, "operations").any { obj(it.jsonObject, "command").containsKey("swapOpeningSides") }
        }
        journals.forEach { validateJournal(it, state, slow, hasOpeningSwap) }
    }

    private fun validateJournal(value: JsonObject, current: JsonObject, slow: Boolean, hasOpeningSwap: Boolean) {
        // The version must parse as a positive Int and then equal 1; any other value fails with
        // the unsupported-version message.
        require(number(value, "version", 1..Int.MAX_VALUE) == 1) { "纠错记录版本不受支持" }
        bool(value, "legacyPrefix")
        val operations = array(value, "operations").map { it.jsonObject }
        val operationIDs = operations.map { id(it, "id") }
        unique(operationIDs, "纠错操作编号重复")
        val allowedCommandKinds = setOf("swapOpeningSides", "pitch", "illegalPitch", "play", "runner", "hitByPitch", "intentionalWalk", "foulBunt", "droppedThirdStrike", "pitcher", "batter", "pinchRunner", "fielder", "position", "lineup", "violation", "adjudication", "situation", "endHalf", "decision", "extraInning", "enableTB", "placeTB", "skipTB", "finish", "reopen", "clock", "note", "additionalErrors", "review", "doubleSwitch", "unavailable")
        operations.forEach { operation ->
            val command = obj(operation, "command")
            // command must be an object with exactly one key, that key an allowed kind and its
            // value an object; for example {"pitch": {}} passes while {"pitch": 1} or two keys
            // fail. The payload itself is not inspected.
            require(
                command.size == 1
                    && command.keys.single() in allowedCommandKinds
                    && command.values.single() is JsonObject
            ) {
                "历史操作类型不受支持"
            }
            date(operation, "timestamp"); text(operation, "title")
            listOf("inserted", "edited", "acceptsNewContext").forEach { bool(operation, it) }
            listOf("eventIDs", "logIDs").forEach { unique(ids(operation, it), "历史引用编号重复") }
            optional(operation, "nextAppearanceID")?.let(::uuid)
            optional(operation, "correctedAt")?.let { date(it, "历史更正时间") }
            array(operation, "errors").forEach { error ->
                error.jsonObject.let { item ->
                    id(item, "id"); id(item, "playerID"); number(item, "count", 0..1_000_000); text(item, "note")
                }
            }
            optional(operation, "battedBall")?.jsonObject?.let { observation(it, slow) }
            optional(operation, "statisticsRuling")?.jsonObject?.let { ruling ->
                number(ruling, "runsBattedIn", 0..1_000_000)
                pairs(array(ruling, "earnedRuns"), "自责分", ::uuid).values.forEach { number(it, "自责分", 0..1_000_000) }
                unique(ids(ruling, "unearnedRunnerIDs"), "非自责跑者编号重复")
            }
            val context = obj(operation, "context")
            number(context, "inning", 1..10_000)
            bool(context, "isTop")
            number(context, "batterIndex", 0..1_000_000)
            listOf("homeOrder", "awayOrder", "homeFielders", "awayFielders").forEach {
                unique(ids(context, it), "历史阵容编号重复")
            }
            pairs(array(context, "positions"), "历史守位", ::uuid).values.forEach {
                number(it, "历史守位", 1..10)
            }
            // Unlike baseRunners, historical runner values are plain IDs rather than player
            // objects, so they go straight to uuid and must be distinct.
            val historicalRunners = pairs(array(context, "runners"), "历史跑者", ::slotKey).values
            val runnerIDs = historicalRunners.map(::uuid)
            unique(runnerIDs, "历史跑者重复")
        }
        // checkpoint is Base64 text decoded to bytes and then parsed as JSON; text that is not
        // valid Base64 makes the decoder throw IllegalArgumentException.
        val checkpoint = Base64.getDecoder().decode(text(value, "checkpoint"))
        val base = AppleWireJson.parse(checkpoint).jsonObject
        // A checkpoint may not carry its own history or revisions, which keeps this validation
        // from recursing through nested journals.
        require(optional(base, "historyJournal") == null && optional(base, "correctionRevisions") == null) { "检查点包含递归历史" }
        val currentHome = id(obj(current, "homeTeam"), "id")
        val currentAway = id(obj(current, "awayTeam"), "id")
        val baseHome = id(obj(base, "homeTeam"), "id")
        val baseAway = id(obj(base, "awayTeam"), "id")
        // 检查点双方须与当前一致；存在开局换边操作时也接受互换后的主客顺序。
        val directBase = baseHome == currentHome && baseAway == currentAway
        val swappedOpeningBase = baseHome == currentAway && baseAway == currentHome
        // && binds tighter than ||, so this accepts the direct order, or the swapped order only
        // when some journal has an opening swap.
        require(
            directBase
                || swappedOpeningBase
                && hasOpeningSwap
        ) {
            "检查点比赛双方不符"
        }
        // The checkpoint is validated as a full non-scheduled state, so its rosters, batting
        // orders and slow-pitch fielders must be complete whatever the current status is.
        state(base, slow, false)
    }

    /**
     * Validates a batted-ball observation used by scoring events and journal operations; precision
     * decides which location fields may appear.
     */
    private fun observation(value: JsonObject, slow: Boolean) {
        val type = enum(value, "type", setOf("ground", "hardGround", "line", "fly", "popup", "bunt", "unknown"))
        require(!slow || type != "bunt") { "慢垒不支持触击观察" }
        val precision = enum(value, "precision", setOf("unknown", "region", "point"))
        val region = enum(value, "region", regions, true)
        val x = optional(value, "x")?.let { decimal(it, "落点 x") }
        val y = optional(value, "y")?.let { decimal(it, "落点 y") }
        // point needs x and y in 0..1 and no region, region needs a region and no coordinates, and
        // unknown needs neither; for example precision point with x 1.2 fails.
        require(when (precision) {
            "point" -> region == null && x != null && y != null && x in 0.0..1.0 && y in 0.0..1.0
            "region" -> region != null && x == null && y == null
            "unknown" -> region == null && x == null && y == null
            else -> false
        }) { "击球落点无效" }
        optional(value, "fielding")?.jsonObject?.let(::defense)
        // runnerDetails may be absent; its player IDs must be distinct and each cause must be a
        // known value.
        val details = array(value, "runnerDetails", true).map { it.jsonObject }
        unique(details.map { id(it, "playerID") }, "跑者详情编号重复")
        details.forEach { detail ->
            enum(detail, "cause", setOf("hit", "relay", "error", "award", "tag", "appeal", "pending"))
            optional(detail, "fielding")?.jsonObject?.let(::defense)
        }
    }

    private fun defense(value: JsonObject) {
        // status may be absent, in which case neither the recorded nor the noFielding condition
        // applies below.
        val status = enum(value, "status", setOf("recorded", "pending", "noFielding"), true)
        val route = array(value, "route").map { number(it, "守备路线", 1..10) }
        // At most 50 route steps are allowed, each a position 1..10; recorded needs at least one
        // step, and noFielding needs an empty route and no errorPosition.
        val error = optional(value, "errorPosition")?.let { number(it, "失误守位", 1..10) }
        // 记录必须有路线，无守备不能夹带路线或失误点。
        require(route.size <= 50 && (status != "recorded" || route.isNotEmpty()) && (status != "noFielding" || route.isEmpty() && error == null)) { "守备路线无效" }
        array(value, "participants", true).forEach { participant ->
            participant.jsonObject.let { item -> number(item, "position", 1..10); id(item, "playerID"); text(item, "name"); text(item, "number") }
        }
    }

    /**
     * Validates a count-and-score situation, shared by the state itself and by the before and
     * after snapshots on events.
     */
    private fun situation(value: JsonObject) {
        val inning = number(value, "inning", 1..10_000); bool(value, "isTop")
        number(value, "balls", 0..4); number(value, "strikes", 0..3); number(value, "outs", 0..3)
        listOf("homeBatterIndex", "awayBatterIndex").forEach { number(value, it, 0..1_000_000) }
        // Each per-inning run list needs at least inning entries; in the third inning a list of
        // two scores fails, while extra entries are accepted.
        listOf("homeRunsByInning", "awayRunsByInning").forEach { key ->
            array(value, key).also { require(it.size >= inning) { "逐局比分缺失" } }.forEach { number(it, "逐局比分", 0..1_000_000) }
        }
    }

    /**
     * Player IDs must be unique within one lineup; position is optional, but when present it must
     * be 1..10.
     */
    private fun lineup(value: JsonArray) = value.map { it.jsonObject }.also { items -> unique(items.map { id(it, "playerID") }, "初始阵容球员重复") }.forEach { item ->
        number(item, "battingOrder", 0..1_000_000); optional(item, "position")?.let { number(it, "初始守位", 1..10) }
    }

    /**
     * Returns playerID to primaryPosition; duplicate IDs are rejected before toMap, which would
     * otherwise keep only the last entry.
     */
    private fun team(value: JsonObject): Map<String, Int> {
        id(value, "id"); require(text(value, "name").isNotBlank()) { "球队名称为空" }
        text(value, "shortName"); text(value, "city")
        val players = array(value, "players").map { player(it.jsonObject) }
        unique(players.map { it.first }, "球队球员编号重复")
        return players.toMap()
    }

    /**
     * jerseyNumbers 可省略，但存在时必须与 numbers 一一对应，
     * 不得重复，除 "00" 外禁止前导零。
     */
    private fun player(value: JsonObject): Pair<String, Int> {
        val playerID = id(value, "id")
        text(value, "chineseName"); text(value, "englishName")
        // numbers holds integers 0..99; jerseyNumbers, when present, must hold the same values as
        // strings.
        val numbers = array(value, "numbers").map { number(it, "球员背号", 0..99) }
        optional(value, "jerseyNumbers")?.let { element ->
            val original = element.jsonArray.map { text(it, "球员背号原文") }
            // Each string must be "00" or the canonical decimal form of 0..99, so "07" fails
            // because 7.toString() is "7"; the converted list must equal numbers in order, so
            // ["00","12"] needs numbers [0, 12].
            val valid = original.isNotEmpty() && original.distinct().size == original.size &&
                original.all { it == "00" || (it.toIntOrNull()?.let { integer -> integer in 0..99 && integer.toString() == it } ?: false) } &&
                original.map { it.toInt() } == numbers
            require(valid) { "球员背号原文无效" }
        }
        return playerID to number(value, "primaryPosition", 1..10)
    }

    private fun counts(value: JsonObject, fields: Set<String>) =
        fields.forEach { number(value, it, 0..1_000_000) }

    /**
     * Compares the distinct count with the full count; an empty collection passes.
     */
    private fun unique(values: Collection<String>, reason: String) =
        require(values.distinct().size == values.size) { reason }

    /**
     * Reads a flat key/value array into a map, converting each even-position element with key.
     */
    private fun pairs(
        values: JsonArray,
        name: String,
        key: (JsonElement) -> String
    ): Map<String, JsonElement> {
        require(values.size % 2 == 0) { "$name 键值不完整" }
        // Duplicate keys are rejected before toMap, so [1, a, 1, b] fails instead of silently
        // keeping b.
        return values.chunked(2).map { key(it[0]) to it[1] }.also {
            unique(it.map(Pair<String, JsonElement>::first), "$name 键重复")
        }.toMap()
    }

    /**
     * Turns a base number 1..3 into its string form so it can serve as a pairs key.
     */
    private fun slotKey(value: JsonElement) = number(value, "垒位", 1..3).toString()

    /**
     * Treats an explicit JSON null the same as a missing key, so every optional check skips null
     * values.
     */
    private fun optional(obj: JsonObject, key: String) =
        obj[key]?.takeUnless { it is JsonNull }

    private fun required(obj: JsonObject, key: String) =
        optional(obj, key) ?: error("缺少 $key")

    private fun obj(obj: JsonObject, key: String) = required(obj, key).jsonObject

    /**
     * With optional set, a missing or null key reads as an empty array; a present non-array value
     * fails in jsonArray.
     */
    private fun array(obj: JsonObject, key: String, optional: Boolean = false): JsonArray =
        (optional(obj, key) ?: if (optional) JsonArray(emptyList()) else error("缺少 $key"))
            .jsonArray

    private fun text(obj: JsonObject, key: String) = text(required(obj, key), key)
    private fun id(obj: JsonObject, key: String) = uuid(required(obj, key))
    private fun ids(obj: JsonObject, key: String) = array(obj, key).map(::uuid)
    private fun bool(obj: JsonObject, key: String) = boolean(required(obj, key), key)
    private fun number(obj: JsonObject, key: String, range: IntRange) =
        number(required(obj, key), key, range)
    private fun date(obj: JsonObject, key: String) = date(required(obj, key), key)
    private fun enum(
        obj: JsonObject,
        key: String,
        values: Set<String>,
        optional: Boolean = false
    ): String? {
        // An absent optional enum returns null rather than a default; a present value must be a
        // string in values.
        val element = optional(obj, key) ?: if (optional) return null else error("缺少 $key")
        val value = text(element, key)
        require(value in values) { "$key 不受支持" }
        return value
    }

    /** 必须是 JSON 字符串而非其他原始值；枚举和自由文本都遵守同一契约。 */
    private fun text(value: JsonElement, name: String): String {
        val primitive = value.jsonPrimitive
        require(primitive.isString) { "$name 不是文字" }
        return primitive.content
    }

    /**
     * Reads the element as a JSON string labelled with the ID message and hands it to appleUUID,
     * whose result id and ids return.
     */
    internal fun uuid(value: JsonElement) =
        appleUUID(text(value, "编号"))

    /** 拒绝字符串或数字等非布尔 JSON 值，只接受真正的布尔值。 */
    private fun boolean(value: JsonElement, name: String): Boolean {
        // booleanOrNull parses only true and false, so a number such as 1 fails as well as a
        // quoted string.
        val primitive = value.jsonPrimitive
        require(!primitive.isString) { "$name 不是布尔值" }
        return primitive.booleanOrNull ?: error("$name 不是布尔值")
    }

    /**
     * intOrNull parses the literal content, so a quoted "5" is refused by the isString check and a
     * fractional 2.5 yields null and fails.
     */
    private fun number(value: JsonElement, name: String, range: IntRange): Int {
        val primitive = value.jsonPrimitive
        val number = primitive.intOrNull
        require(!primitive.isString && number != null && number in range) { "$name 超出支持范围" }
        return number
    }

    private fun decimal(value: JsonElement, name: String): Double {
        val primitive = value.jsonPrimitive
        val number = primitive.doubleOrNull
        // Requires a non-string number that is finite; NaN and infinity fail.
        require(!primitive.isString && number != null && number.isFinite()) { "$name 无效" }
        return number
    }

    /** Date 契约是有限的 JSON 时间数。 */
    private fun date(value: JsonElement, name: String) { decimal(value, name) }

    /**
     * Any exception from ZoneId.of, including a malformed or unknown ID, is reported as an invalid
     * zone.
     */
    private fun zone(value: JsonElement, name: String) =
        require(runCatching { ZoneId.of(text(value, name)) }.isSuccess) { "$name 无效" }

    /**
     * Counter names checked by counts for batting, pitching and fielding lines; each must be
     * present as an integer 0..1,000,000.
     */
    private val battingFields = setOf(
        "plateAppearances", "atBats", "runs", "hits", "doubles", "triples",
        "homeRuns", "runsBattedIn", "walks", "hitByPitch", "strikeouts",
        "stolenBases", "caughtStealing", "sacrifices"
    )
    private val pitchingFields = setOf(
        "outsRecorded", "battersFaced", "hits", "runs", "earnedRuns", "walks",
        "hitByPitch", "strikeouts", "wildPitches", "pitches", "strikes"
    )
    private val fieldingFields =
        setOf("putouts", "assists", "errors", "doublePlays")
    private val categories = setOf(
        "game", "clock", "pitch", "battedBall", "runner", "out", "substitution",
        "violation", "tiebreak", "correction"
    )
    private val regions = setOf(
        "infieldLeft", "infieldMiddle", "infieldRight", "left", "center", "right",
        "foulLeft", "foulRight"
    )
}
