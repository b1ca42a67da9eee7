/*
 * Rebuilds a Game from one stored JSON record by turning its recorded history back into Command
 * values, running them through the shared match logic, and then checking the result against the
 * stored end state. replay is the entry point. When the state carries a historyJournal, runJournal
 * decodes a Base64 checkpoint into a starting game, converts every journal operation with command
 * and runs them together through History.run; each correction revision's earlier journal is
 * replayed the same way. Without a journal, replayLegacy builds the game from teams, rules and
 * batting orders and applies each scoring event one at a time with MatchEngine.apply. Both paths
 * finish in validateResult, which throws on the first stored field the replay does not reproduce.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// 读取真实苹果棒球大师运行生成的单份 JSON；用于核对苹果原始历史能被同一纯逻辑重放。
object AppleReplayPrototype {
    /**
     * Maps the stored Chinese violation labels to the identifiers placed in Command.runnerKind.
     * The "violation" and "adjudication" branches look labels up with getValue, so an unlisted
     * label throws NoSuchElementException instead of falling back.
     */
    private val violationIDs = mapOf(
        "投手犯规" to "balk",
        "快速投球" to "quickPitch",
        "违规投球" to "illegalPitch",
        "球体处理违规" to "foreignSubstance",
        "踏出打击区击球" to "batterOutOfBox",
        "打者干扰" to "batterInterference",
        "违规球棒" to "illegalBat",
        "打击次序错误" to "battingOutOfTurn",
        "捕手干扰打击" to "catcherInterference",
        "本垒阻挡或冲撞" to "plateObstruction",
        "阻挡跑垒" to "obstruction",
        "假触杀" to "fakeTag",
        "脱离装备触球" to "detachedEquipment",
        "跑者干扰" to "runnerInterference",
        "跑垒限制道干扰" to "runningLaneInterference",
        "教练员干扰" to "coachInterference",
        "超越前位跑者" to "passingRunner"
    )

    /**
     * Treats an explicit JSON null the same as a missing key, so callers can chain ?. in either
     * case.
     */
    private fun JsonObject.optional(key: String): JsonElement? = this[key]?.takeUnless { it == JsonNull }
    /**
     * Takes the primitive's content, so a stored number or boolean also comes back as its text
     * form. A missing key fails with the key name in the message.
     */
    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content ?: error("缺少 $key")
    /**
     * A missing or non-integer value falls back to fallback. It throws only when no fallback is
     * given.
     */
    internal fun JsonObject.int(key: String, fallback: Int? = null): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: (fallback ?: error("缺少 $key"))
    /**
     * Missing, null or non-boolean values all yield fallback, so this never fails on absence.
     */
    private fun JsonObject.bool(key: String, fallback: Boolean = false): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull ?: fallback
    /**
     * Throws when the key is missing. jsonArray also throws when the value is present but is not
     * an array.
     */
    private fun JsonObject.array(key: String): JsonArray = this[key]?.jsonArray ?: error("缺少 $key")
    /**
     * Every stored identifier goes through appleUUID before it is stored or compared. Any lookup
     * must apply id on both sides, or matches in maps and sets will miss.
     */
    private fun id(value: String): String = appleUUID(value)

    // Apple 以秒为单位保存自 2001-01-01 起的时间；转换到本 App 统一的毫秒时间轴。
    private fun date(value: JsonElement?): Long? {
        // Absent or null yields null, so each caller decides between a fallback time and an error.
        val element = value?.takeUnless { it == JsonNull } ?: return null
        // Reads the raw decimal text so fractional seconds go into BigDecimal without double
        // rounding.
        val seconds = element.jsonPrimitive.content
        // Worked example: "1.2345" becomes 978307201.2345 seconds, and movePointRight(3) gives
        // 978307201234.5; FLOOR truncates this to 978307201234 ms. BigDecimal throws
        // NumberFormatException when the content is not numeric.
        val milliseconds = (BigDecimal(seconds) + BigDecimal("978307200"))
            .movePointRight(3).setScale(0, RoundingMode.FLOOR)
        // Throws ArithmeticException instead of silently wrapping when the result does not fit in
        // a Long.
        return milliseconds.longValueExact()
    }
    /**
     * Each element must be a primitive; its content is normalised through id.
     */
    private fun ids(array: JsonArray): List<String> = array.map { id(it.jsonPrimitive.content) }

    /**
     * opponent is decided by the caller; replayLegacy sets it for whichever side's id differs from
     * the record's own team.
     */
    private fun team(obj: JsonObject, opponent: Boolean): Team {
        val players = obj.array("players").map { raw ->
            val item = raw.jsonObject
            // numbers must all be integer primitives, because jsonPrimitive.int throws otherwise.
            val numbers = item.array("numbers").map { it.jsonPrimitive.int }
            // When jerseyNumbers is absent or null, the jersey strings are derived from numbers.
            // This keeps the two lists in step.
            val jerseys = item.optional("jerseyNumbers")?.jsonArray?.map {
                it.jsonPrimitive.content
            } ?: numbers.map { it.toString() }
            // Jerseys must be non-empty and parse, in order, to exactly numbers. For example
            // ["07"] with [7] passes because "07".toIntOrNull() is 7, while ["A"] with [7] fails.
            require(jerseys.isNotEmpty() && jerseys.map(String::toIntOrNull) == numbers)
            val chinese = item.text("chineseName")
            val english = item.text("englishName")
            // The display name falls back to the English name when the Chinese one is blank, and
            // the first jersey becomes the primary number. Roster.validate runs on every player as
            // it is built, and any exception it throws aborts the replay.
            Player(
                id(item.text("id")),
                chinese.ifBlank { english },
                jerseys.first(),
                english,
                item.int("primaryPosition"),
                jerseys,
                chinese
            ).also(Roster::validate)
        }
        // The Team constructor takes its arguments positionally, so their order here must match
        // its parameters.
        return Team(
            id(obj.text("id")), obj.text("name"), players, opponent,
            obj.text("city"), obj.text("shortName")
        )
    }

    /**
     * An unknown mode string makes GameMode.valueOf throw IllegalArgumentException. A missing or
     * null mode means standard.
     */
    private fun rules(obj: JsonObject): Rules {
        val mode = obj.optional("mode")?.jsonPrimitive?.content?.let(GameMode::valueOf)
            ?: GameMode.standard
        // fieldersCount is only checked, never stored: it must be 10 for slowPitch and 9 for every
        // other mode.
        require(obj.int("fieldersCount") == if (mode == GameMode.slowPitch) 10 else 9)
        // Defaults depend on mode. In slowPitch an absent count starts at 1 ball and 1 strike, and
        // an absent competitionFormat means timed; other modes default to 0-0 and innings.
        // oneExtraFoul is true unless the policy is exactly "outImmediately", including when the
        // policy is absent.
        return Rules(
            mode = mode,
            initialBalls = obj.int("initialBalls", if (mode == GameMode.slowPitch) 1 else 0),
            initialStrikes = obj.int("initialStrikes", if (mode == GameMode.slowPitch) 1 else 0),
            coachPitchLimit = obj.int("coachPitchLimit", 6),
            oneExtraFoul =
                obj.optional("twoStrikeFoulPolicy")?.jsonPrimitive?.content != "outImmediately",
            innings = obj.int("scheduledInnings"),
            timed = (obj.optional("competitionFormat")?.jsonPrimitive?.content
                ?: if (mode == GameMode.slowPitch) "timed" else "innings") == "timed",
            timeLimitMinutes = obj.optional("timeLimitMinutes")?.jsonPrimitive?.intOrNull,
            inningsLimit = obj.optional("inningsLimit")?.jsonPrimitive?.intOrNull,
            halfRunLimit = obj.optional("halfInningRunLimit")?.jsonPrimitive?.intOrNull,
            pitchLimit = obj.optional("pitchLimit")?.jsonPrimitive?.intOrNull,
            pitcherInningsLimit = obj.optional("pitcherInningsLimit")?.jsonPrimitive?.intOrNull,
            recordingMethod = obj.optional("recordingMethod")?.jsonPrimitive?.content ?: "traditional",
            designatedHitter = obj.bool("usesDesignatedHitter"),
            twoWayPlayer = obj.bool("allowsTwoWayPlayer"),
            timeWarningMinutes = obj.optional("timeWarningMinutes")?.jsonPrimitive?.intOrNull,
            pitchWarningRemaining = obj.optional("pitchWarningRemaining")?.jsonPrimitive?.intOrNull
        )
    }

    /**
     * Encodes a runner move as integers shared with the legacy path: the batter starts at 0; a
     * destination of hold is 0, out is -1, score is 4, and a base is its number. Example: origin
     * {"base":{"_0":2}} with destination {"score":{}} gives start 2 and destination 4.
     */
    private fun decision(raw: JsonElement): Decision {
        val item = raw.jsonObject
        // Missing origin or destination keys throw a NullPointerException through !!.
        val origin = item["origin"]!!.jsonObject
        // Any origin without a batter key must carry base._0.
        val start = if ("batter" in origin) 0 else origin["base"]!!.jsonObject.int("_0")
        val destinationObject = item["destination"]!!.jsonObject
        val destination = when {
            "hold" in destinationObject -> 0
            "out" in destinationObject -> -1
            "score" in destinationObject -> 4
            "base" in destinationObject -> destinationObject["base"]!!.jsonObject.int("_0")
            else -> error("跑垒结果不受支持")
        }
        return Decision(id(item.text("id")), start, destination)
    }

    /**
     * Reads only route, errorPosition and status. A missing status throws, unlike the play branch,
     * which derives its status from the route.
     */
    private fun fielding(f: JsonObject): Fielding = Fielding(
        route = f.array("route").map { it.jsonPrimitive.int },
        errorPosition = f.optional("errorPosition")?.jsonPrimitive?.intOrNull,
        status = f.optional("status")?.jsonPrimitive?.content ?: error("缺少守备状态")
    )

    /**
     * Returns null when the key is absent, which differs from an empty list. Only non-null lists
     * take part in the consistency check in command.
     */
    private fun participants(f: JsonObject): List<Participant>? =
        f.optional("participants")?.jsonArray?.map { raw ->
            val item = raw.jsonObject
            Participant(
                item.int("position"), id(item.text("playerID")),
                item.text("name"), item.text("number")
            )
        }

    /**
     * Converts one stored operation into a Command, branching on the single key of its command
     * object. eventOwners maps original event IDs to their owning operation IDs and is read only
     * by "review". The "illegalPitch" branch calls this method recursively.
     */
    private fun command(op: JsonObject, eventOwners: Map<String, String>): Command {
        // 跑者详情只挂在 battedBall 内。
        val battedBall = op.optional("battedBall")?.jsonObject
        val runnerDetails = battedBall?.optional("runnerDetails")
            ?.jsonArray?.map { it.jsonObject } ?: emptyList()
        // associateBy keeps only the last entry per ID. The size comparison on the next line is
        // what detects duplicates.
        val runnerDetailsByID = runnerDetails.associateBy { id(it.text("playerID")) }
        require(runnerDetailsByID.size == runnerDetails.size) { "跑者详情编号重复" }
        // The observation exists only when a battedBall is present. Its nested fielding goes
        // through fielding(), so a missing status there fails the whole operation.
        val observation = battedBall?.let {
            Observation(
                type = it.text("type"),
                precision = it.text("precision"),
                region = it.optional("region")?.jsonPrimitive?.content,
                x = it.optional("x")?.jsonPrimitive?.doubleOrNull,
                y = it.optional("y")?.jsonPrimitive?.doubleOrNull,
                fielding = it.optional("fielding")?.jsonObject?.let(::fielding)
            )
        }
        // Participant lists come first from the batted ball's fielding, then from each runner
        // detail's fielding, in that order.
        val participantSources = listOfNotNull(battedBall?.optional("fielding")?.jsonObject) +
            runnerDetails.mapNotNull { it.optional("fielding")?.jsonObject }
        val participantLists = participantSources.mapNotNull(::participants)
        // The first list found becomes the participant snapshot, and the check below compares
        // every list against it.
        val historicalParticipants = participantLists.firstOrNull()
        // Lists must match after sorting by position, so ordering differences are tolerated but
        // content differences are not. With no lists, all() is vacuously true and the snapshot
        // stays null.
        require(participantLists.all {
            it.sortedBy { value -> value.position } ==
                historicalParticipants?.sortedBy { value -> value.position }
        }) { "不同守备路线的历史球员资料不一致" }
        val commandObject = op["command"]!!.jsonObject
        // Exactly one command key is allowed. Its value must also be an object, so even
        // empty-payload commands need {}.
        require(commandObject.size == 1)
        val (name, raw) = commandObject.entries.single()
        val data = raw.jsonObject
        // Every operation needs a timestamp. The finish and clock branches may override it with
        // their own _1 time.
        val timestamp = date(op["timestamp"]) ?: error("操作时间缺失")
        return when (name) {
            "pitch" -> Command("pitch", pitch = PitchAction.entries.first { it.title == data.text("_0") }, at = timestamp)
            "illegalPitch" -> {
                // When _2 is present, the payload is rewritten as a synthetic "play" command on
                // the same operation and decoded by the play branch. The fields move down by two:
                // _2→_0 outcome, _3→_1 fielding, _4→_2 decisions, _5→_3 timing flag.
                val previous = data.optional("_2")?.let { payload ->
                    command(
                        JsonObject(op + ("command" to buildJsonObject {
                            put("play", buildJsonObject {
                                put("_0", payload)
                                data.optional("_3")?.let { put("_1", it) }
                                // The play branch requires _2 through array(), so missing
                                // decisions become an empty array rather than an error.
                                put("_2", data.optional("_4") ?: JsonArray(emptyList()))
                                data.optional("_5")?.let { put("_3", it) }
                            })
                        })),
                        eventOwners
                    )
                } ?: Command("illegal")
                // Keeps the decisions, outcome, fielding and observation of the embedded play and
                // overrides only the name, pitch, flags and time. single, unlike the pitch
                // branch's first, throws when the title matches more than one entry.
                previous.copy(
                    "illegal",
                    pitch = data.optional("_0")?.jsonPrimitive?.content?.let { value ->
                        PitchAction.entries.single { it.title == value }
                    },
                    wasThrown = data.bool("_1"),
                    penaltyApplied = data.bool("_6"),
                    at = timestamp
                )
            }
            "play" -> {
                // Status is "pending" when routePositions is empty and "recorded" otherwise. The
                // assist, putout and route arrays are all required once _1 exists.
                val recordedFielding = data.optional("_1")?.jsonObject?.let { f ->
                    Fielding(
                        f.array("routePositions").map { it.jsonPrimitive.int },
                        f.array("assistPositions").map { it.jsonPrimitive.int },
                        f.array("putoutPositions").map { it.jsonPrimitive.int },
                        f.optional("errorPosition")?.jsonPrimitive?.intOrNull,
                        if (f.array("routePositions").isEmpty()) "pending" else "recorded"
                    )
                }
                Command(
                    "play",
                    decisions = data.array("_2").map { raw ->
                        decision(raw).let { movement ->
                            val runnerDetail = runnerDetailsByID[movement.playerID]
                            runnerDetail?.let {
                                movement.copy(
                                    cause = it.text("cause"),
                                    fielding = it.optional("fielding")?.jsonObject?.let(::fielding)
                                )
                            } ?: movement
                        }
                    }.also { moved ->
                        require(runnerDetailsByID.keys.all { runnerID -> moved.any { it.playerID == runnerID } }) {
                            "跑者详情没有对应的跑垒决定"
                        }
                    }, outcome = Outcome.entries.first { it.title == data.text("_0") },
                    observation = observation, fielding = recordedFielding,
                    timingRunCounts = data.optional("_3")?.jsonPrimitive?.booleanOrNull,
                    at = timestamp, participantSnapshots = historicalParticipants
                )
            }
            "runner" -> {
                // Runner events must not carry a batted ball.
                require(observation == null)
                // Translates the Chinese cause label. An unlisted label throws with the fixed
                // message.
                val cause = mapOf(
                    "偷垒成功" to "stolenBase", "双重盗垒" to "doubleSteal", "延迟盗垒" to "delayedSteal", "守备转传时额外进垒" to "relayAdvance",
                    "守备失误造成额外进垒" to "defensiveErrorAdvance", "跑垒出局" to "caughtStealing", "牵制出局" to "pickoff",
                    "触杀出局" to "tagOut", "封杀出局" to "forceOut", "申诉出局" to "appealOut", "离垒过早" to "leftEarly",
                    "漏踩垒位" to "missedBase", "跑出限制道" to "outOfBasePath", "超越前位跑者" to "passedRunner",
                    "跑者妨碍守备" to "runnerInterference", "跑垒员被击球击中" to "runnerHitByBall", "教练员帮助跑者" to "coachAssistance",
                    "球太偏，跑者进垒" to "wildPitch", "捕手漏球，跑者进垒" to "passedBall", "球漏过去，分不清原因" to "uncertainLooseBall",
                    "投手犯规，跑者进垒" to "balk"
                )[data.text("_0")] ?: error("跑垒事件不受支持")
                Command(
                    "runner", decisions = data.array("_1").map(::decision),
                    timingRunCounts = data.optional("_2")?.jsonPrimitive?.booleanOrNull,
                    runnerKind = cause, at = timestamp
                )
            }
            "violation" -> Command(
                "violation", runnerKind = violationIDs.getValue(data.text("_0")),
                decisions = data.array("_1").map(::decision),
                at = timestamp
            )
            "extraInning" -> Command(
                "extraInning", flag = data.bool("_0"),
                runnerBases = data.array("_1").map { it.jsonPrimitive.int },
                at = timestamp
            )
            "droppedThirdStrike" -> Command("droppedThirdStrike", decisions = data.array("_0").map(::decision), at = timestamp)
            "intentionalWalk" -> {
                // These pitch-free plate outcomes are accepted only with an empty payload and no
                // batted ball. The same guard appears on endHalf, foulBunt and skipTB.
                require(observation == null && data.isEmpty())
                Command("intentionalWalk", at = timestamp)
            }
            "hitByPitch" -> {
                require(observation == null && data.isEmpty())
                Command("hitByPitch", at = timestamp)
            }
            "decision" -> Command("decision", flag = data.bool("_0"), at = timestamp)
            "situation" -> {
                // runners is a flat array of alternating base numbers and runner objects. Example:
                // [1,{"id":a},3,{"id":c}] gives [a, null, c].
                val snapshot = data.getValue("_0").jsonObject
                val values = MutableList<String?>(3) { null }
                val runners = snapshot.array("runners")
                require(runners.size % 2 == 0)
                runners.chunked(2).forEach { (base, runner) ->
                    val position = base.jsonPrimitive.int
                    // Bases must be 1 to 3 and each may appear only once, so a second runner on
                    // the same base fails.
                    require(position in 1..3 && values[position - 1] == null)
                    values[position - 1] = id(runner.jsonObject.text("id"))
                }
                // pitcherID is optional and is normalised only when present.
                Command("situation", situation = Situation(
                    snapshot.int("inning"), snapshot.bool("isTop"), snapshot.int("balls"),
                    snapshot.int("strikes"), snapshot.int("outs"),
                    snapshot.int("awayScore"), snapshot.int("homeScore"), values,
                    snapshot.int("batterIndex"), snapshot.optional("pitcherID")?.jsonPrimitive?.content?.let(::id)
                ), at = timestamp)
            }
            "adjudication" -> {
                // Each label is translated with getValue, so any unlisted disposition, plate
                // result or credit throws NoSuchElementException.
                val ruling = data.getValue("_1").jsonObject
                val dispositions = mapOf(
                    "活球" to "live", "死球" to "dead",
                    "延迟死球" to "delayedDead", "按裁判宣判" to "umpireDecision"
                )
                val previous = mapOf(
                    "不涉及上一比赛结果" to "notApplicable", "保留上一比赛结果" to "keep",
                    "取消上一比赛结果" to "cancel"
                )
                val plate = mapOf(
                    "继续当前打席" to "continueAtBat", "打者出局" to "batterOut",
                    "打者上一垒" to "batterFirst"
                )
                val credit = mapOf(
                    "不另记打击结果" to "none", "一垒安打" to "single", "二垒安打" to "double",
                    "三垒安打" to "triple", "本垒打" to "homeRun", "守备失误上垒" to "reachedOnError",
                    "野手选择" to "fieldersChoice", "牺牲打" to "sacrifice"
                )
                // runnerKind reuses violationIDs, so an adjudication must name one of the
                // violation labels.
                Command(
                    "adjudication", runnerKind = violationIDs.getValue(data.text("_0")),
                    decisions = ruling.array("runnerDecisions").map(::decision),
                    adjudication = Ruling(
                        previous.getValue(ruling.text("previousPlayDisposition")),
                        plate.getValue(ruling.text("plateAppearanceDisposition")),
                        ruling.bool("countsAsAtBat"), ruling.bool("isFinalRuling"),
                        credit.getValue(ruling.text("battingCredit")), ruling.int("runsBattedIn"),
                        ruling.int("earnedRuns"),
                        ruling.optional("fieldingErrorPlayerID")?.jsonPrimitive?.content?.let(::id),
                        dispositions.getValue(ruling.text("ballStatus"))
                    ),
                    at = timestamp
                )
            }
            "swapOpeningSides" -> Command("swap", at = timestamp)
            "finish" -> {
                // An unlisted reason throws. The interruption label maps to "suspended", which is
                // emitted as a "suspend" command, not "finish".
                val reason = mapOf(
                    "规定局数完成" to "regulation", "再见分结束" to "walkOff",
                    "时间限制结束" to "timeLimit", "提前结束规则" to "mercyRule",
                    "弃权结束" to "forfeit", "天气或场地原因" to "weather",
                    "比赛中断" to "suspended", "记录员结束记录" to "scorerDecision"
                )[data.text("_0")] ?: error("结束原因不受支持")
                // An optional end time in _1 takes precedence over the operation timestamp.
                Command(if (reason == "suspended") "suspend" else "finish", text = reason, at = date(data["_1"]) ?: timestamp)
            }
            "lineup" -> {
                val lineup = data.getValue("_0").jsonObject
                // Builds a map from each listed player to their primary position, used to place
                // the fielders.
                val primaryPositions = lineup.array("players").associate {
                    id(it.jsonObject.text("id")) to it.jsonObject.int("primaryPosition")
                }
                val fieldingIDs = ids(lineup.array("fieldingIDs"))
                // getValue throws when a fielder is missing from players. associateBy keeps the
                // last fielder per position, so the size check below detects two fielders sharing
                // a primary position.
                val positions = fieldingIDs.associateBy { primaryPositions.getValue(it) }
                require(positions.size == fieldingIDs.size) { "阵容历史守位重复" }
                Command(
                    "lineup", homeSide = lineup.bool("isHome"),
                    order = ids(lineup.array("battingIDs")),
                    playerID = lineup.optional("anchorID")?.jsonPrimitive?.content?.let(::id),
                    designatedHitterID = lineup.optional("dhID")?.jsonPrimitive?.content?.let(::id),
                    positions = positions, at = timestamp
                )
            }
            "batter", "pitcher" -> Command(name, playerID = id(data.text("_0")), at = timestamp)
            "fielder" -> Command(
                "fielder", playerID = id(data.text("_0")), replacementID = id(data.text("_1")),
                at = timestamp
            )
            "enableTB" -> Command("enableTB", runnerBases = data.array("_0").map { it.jsonPrimitive.int }, at = timestamp)
            "clock" -> {
                // The stored "start" becomes "resume"; every other clock action keeps its stored
                // value.
                val action = when (val value = data.text("_0")) {
                    "start" -> "resume"
                    else -> value
                }
                Command("clock", text = action, at = date(data["_1"]) ?: timestamp)
            }
            "doubleSwitch" -> Command(
                "doubleSwitch",
                playerID = id(data.text("_0")), replacementID = id(data.text("_1")),
                position = data.int("_2"), secondPlayerID = id(data.text("_3")),
                secondReplacementID = id(data.text("_4")), secondPosition = data.int("_5"),
                at = timestamp
            )
            "pinchRunner" -> Command(
                "pinchRunner", position = data.int("_0"), playerID = id(data.text("_1")),
                at = timestamp
            )
            "position" -> Command("position", playerID = id(data.text("_0")), position = data.int("_1"), at = timestamp)
            "placeTB" -> Command("placeTB", playerID = id(data.text("_0")), position = data.optional("_1")?.jsonPrimitive?.int, at = timestamp)
            "note" -> Command("note", text = data.text("_0"), at = timestamp)
            "review" -> {
                // Review points at an original event ID, which eventOwners translates to the
                // operation that recorded it. runJournal fills that map in a separate first pass,
                // so a review may refer to an operation stored after it.
                val review = data.getValue("_0").jsonObject
                val originalID = id(review.text("id"))
                val originalOwner = eventOwners[originalID]
                    ?: error("复核事件没有原始操作归属，不能猜测编号")
                Command(
                    "review", text = review.text("title"),
                    reviewNote = review.optional("note")?.jsonPrimitive?.content,
                    outcome = review.optional("resolvedOutcome")?.jsonPrimitive?.content?.let { value ->
                        Outcome.entries.single { it.title == value }
                    },
                    playerID = review.optional("secondaryPlayerID")?.jsonPrimitive?.content?.let(::id),
                    eventID = originalOwner,
                    at = timestamp
                )
            }
            "reopen" -> Command("reopen", flag = data.optional("_0")?.jsonPrimitive?.booleanOrNull ?: false, at = timestamp)
            "endHalf" -> {
                require(observation == null && data.isEmpty())
                Command("endHalf", at = timestamp)
            }
            "foulBunt" -> {
                require(observation == null && data.isEmpty())
                Command("foulBunt", at = timestamp)
            }
            "skipTB" -> {
                require(observation == null && data.isEmpty())
                Command("skipTB", at = timestamp)
            }
            else -> error("暂不支持历史操作 $name")
        }
    }

    /**
     * Chooses the journal path when state.historyJournal exists and the legacy path otherwise.
     * Both paths are checked against the stored state before returning.
     */
    fun replay(stored: JsonObject): Game {
        // Records with a shared team or game ID, or spectator records, are rejected before any
        // decoding.
        require(
            stored.optional("sharedTeamID") == null &&
                stored.optional("sharedGameID") == null &&
                !stored.bool("isSpectator")
        ) { "暂不支持共享或观赛比赛" }
        val state = stored["state"]!!.jsonObject
        // A null historyJournal counts as absent, so those records go through replayLegacy.
        state.optional("historyJournal")?.let { journalValue ->
            journalValue.jsonObject.let { journal ->
                val game = runJournal(stored, journal)
                // Each correction revision replays its own previousJournal independently. The
                // revision then keeps that replay's checkpoint and journal, plus the IDs of the
                // operations that were applied.
                val revisions = state.optional("correctionRevisions")?.jsonArray.orEmpty().map { revisionValue ->
                    val revision = revisionValue.jsonObject
                    val previous = runJournal(stored, revision["previousJournal"]!!.jsonObject)
                    HistoryRevision(
                        revision.text("id").let(::id),
                        date(revision["date"]) ?: error("更正时间缺失"),
                        revision.text("reason"),
                        previous.checkpoint ?: error("更正检查点缺失"),
                        previous.journal,
                        revision.array("appliedOperationIDs").let(::ids).toSet(),
                        revision.array("summary").map { it.jsonPrimitive.content }
                    )
                }
                // Correction fields are set only when at least one revision exists; otherwise they
                // keep whatever runJournal produced.
                if (revisions.isNotEmpty()) {
                    game.historyRevisions = revisions
                    // Each label is the revision time in milliseconds followed by its reason.
                    game.correctionRevisions = revisions.map { "${it.at} · ${it.reason}" }
                    // The last revision's applied IDs must be exactly the leading run of the
                    // current journal. Example: applied {a,b} with journal [a,b,c] gives boundary
                    // 2; journal [a,c,b] takes only [a], so the sets differ and the check fails.
                    val retainedIDs = revisions.last().appliedOperationIDs
                    val boundary = game.journal.takeWhile { it.id in retainedIDs }
                    require(boundary.map { it.id }.toSet() == retainedIDs) { "更正历史与后续操作不一致" }
                    game.correctionBoundary = boundary.size
                }
                // The flags are ORed, so the stored state can mark statistics incomplete but
                // cannot clear a flag the replay set.
                game.statisticsIncomplete = state.bool("statisticsIncomplete") || game.statisticsIncomplete
                // A stored revision number replaces the operation count that runJournal assigned.
                game.revision = stored.optional("revision")?.jsonPrimitive?.longOrNull ?: game.revision
                val chosenTeamID = stored.optional("postgameUploadTeamID")?.jsonPrimitive?.content?.let(::id)
                if (chosenTeamID != null || stored.bool("postgameTargetConfigured")) {
                    // A chosen team ID that matches neither side gets the placeholder name. When
                    // only the configured flag is set, both ID and name stay null.
                    val chosenName = chosenTeamID?.let {
                        listOf(game.home, game.away).firstOrNull { team -> team.id == it }?.name ?: "原赛后共享目标"
                    }
                    game.postgameSharingChoice = PostgameSharingChoice(chosenTeamID, chosenName)
                }
                // Validates only the current game; the previous journals replayed for revisions
                // are not compared with the state.
                validateResult(game, state)
                return game
            }
        }
        return replayLegacy(stored, state)
    }

    private fun runJournal(stored: JsonObject, journal: JsonObject): Game {
        // Only journal version 1 is accepted.
        require(journal.int("version") == 1)
        // The checkpoint is Base64 text that decodes to UTF-8 JSON. It is projected against the
        // full stored record to form the starting game.
        val checkpointBytes = Base64.getDecoder().decode(journal.text("checkpoint"))
        val checkpoint = gameJson.parseToJsonElement(String(checkpointBytes, Charsets.UTF_8)).jsonObject
        val projected = AppleStateProjection.read(stored, checkpoint).view()
        // 从检查点重新开始：清空历史、日志和临时状态后再逐条重放。
        val start = projected.copy(
            revision = 0L, entries = emptyList(), journal = emptyList(), cursor = 0,
            incompletePrefix = journal.bool("legacyPrefix")
        )
        // The checkpoint is captured after the reset, so it describes the starting position with
        // empty history.
        val startCheckpoint = MatchEngine.checkpoint(start)
        val operations = mutableListOf<RecordedCommand>()
        val eventOwners = mutableMapOf<String, String>()
        // The first pass records which operation owns each original event ID, so that review
        // commands in the second pass can resolve references in either direction. put returning a
        // previous value means two operations claimed the same event, which fails.
        journal.array("operations").forEach {
            val operation = it.jsonObject
            val operationID = id(operation.text("id"))
            operation.array("eventIDs").forEach { event ->
                require(eventOwners.put(id(event.jsonPrimitive.content), operationID) == null) {
                    "不同操作的原始事件编号重复"
                }
            }
        }
        journal.array("operations").forEach {
            val operation = it.jsonObject
            // An error credit without a count counts as 1, and a missing note gets a default text.
            val errorCredits = operation.array("errors").map { error ->
                val item = error.jsonObject
                ErrorCredit(id(item.text("playerID")), item.int("count", 1), item["note"]?.jsonPrimitive?.content ?: "漏记守备失误")
            }
            val statisticsRuling = operation.optional("statisticsRuling")?.jsonObject?.let { ruling ->
                val earnedRuns = ruling.array("earnedRuns")
                require(earnedRuns.size % 2 == 0)
                StatisticsRuling(
                    ruling.int("runsBattedIn"),
                    earnedRuns.chunked(2).associate {
                        id(it[0].jsonPrimitive.content) to it[1].jsonPrimitive.int
                    },
                    ruling.array("unearnedRunnerIDs").let(::ids).toSet()
                )
            }
            val context = operation["context"]!!.jsonObject
            val homeOrder = context.array("homeOrder").let(::ids)
            val awayOrder = context.array("awayOrder").let(::ids)
            val isTop = context.bool("isTop")
            val contextBatterIndex = context.int("batterIndex")
            // The away side bats in the top half. The batter is taken from that side's order.
            val battingOrder = if (isTop) awayOrder else homeOrder
            require(battingOrder.isNotEmpty() && contextBatterIndex >= 0)
            // positions is a flat array of alternating player IDs and position numbers.
            val historicalPositions = context.array("positions").let { values ->
                require(values.size % 2 == 0)
                values.chunked(2).associate { id(it[0].jsonPrimitive.content) to it[1].jsonPrimitive.int }
            }
            // Maps each listed fielder to their historical position. A fielder without a recorded
            // position throws.
            fun fielders(key: String): Map<Int, String> = context.array(key).let { values ->
                ids(values).associateBy {
                    historicalPositions[it] ?: error("历史守位缺失")
                }
            }
            val historicalContext = HistoryContext(
                context.int("inning"), isTop, contextBatterIndex,
                homeOrder, awayOrder, fielders("homeFielders"), fielders("awayFielders")
            )
            // Unlike situation snapshots, runners here are stored as bare ID strings, not objects.
            val baseValues = MutableList<String?>(3) { null }
            context.array("runners").let { values ->
                require(values.size % 2 == 0)
                values.chunked(2).forEach { (base, runner) ->
                    val position = base.jsonPrimitive.int
                    require(position in 1..3 && baseValues[position - 1] == null)
                    baseValues[position - 1] = id(runner.jsonPrimitive.content)
                }
            }
            // The batter index wraps around the order. Example: index 10 in a nine-player order
            // gives 10 % 9 = 1, the second batter.
            operations += RecordedCommand(
                id(operation.text("id")), command(operation, eventOwners),
                batterID = battingOrder[contextBatterIndex % battingOrder.size],
                bases = baseValues,
                acceptContext = operation.bool("acceptsNewContext"),
                context = historicalContext,
                inserted = operation.bool("inserted"),
                edited = operation.bool("edited"),
                additionalErrors = errorCredits,
                statisticsRuling = statisticsRuling
            )
        }
        // With no operations, the start itself is returned: revision 0, empty journal and the
        // start checkpoint attached.
        if (operations.isEmpty()) {
            start.checkpoint = startCheckpoint
            return start
        }
        // All operations are run from the reset start, which already carries its checkpoint.
        val preview = History.run(
            start.copy(checkpoint = startCheckpoint),
            operations, operations.size, false
        )
        // When the run cannot be saved, this throws IllegalStateException with History's conflict
        // text, or a generic message if there is none.
        check(preview.canSave) { preview.conflict ?: "历史重放失败" }
        val replayed = preview.game!!
        // The journal, cursor and revision are all set to the full operation list, so the caller
        // sees a game positioned after the last operation.
        replayed.journal = operations.toList()
        replayed.cursor = operations.size
        replayed.revision = operations.size.toLong()
        return replayed
    }

    // 旧完成记录没有端点检查点；必须逐条执行全部事件并与终局统计核对。
    private fun replayLegacy(stored: JsonObject, state: JsonObject): Game {
        // Legacy records with correction data are refused, because this path has nowhere to apply
        // them.
        require(state.optional("correctionRevisions") == null) { "旧记录含不支持的纠错资料" }
        val events = state.array("scoringEvents")
        require(events.isNotEmpty()) { "旧比赛没有足够事件，无法可靠重放" }
        // The own team ID decides which side is the opponent and which batting order the lineup is
        // checked against.
        val ownID = stored.optional("ourTeamID")?.jsonPrimitive?.content?.let(::id)
            ?: error("缺少本队")
        val homeJson = state["homeTeam"]!!.jsonObject
        val awayJson = state["awayTeam"]!!.jsonObject
        // A side is an opponent when its ID differs from the own team. If neither side matches,
        // both become opponents.
        val home = team(homeJson, id(homeJson.text("id")) != ownID)
        val away = team(awayJson, id(awayJson.text("id")) != ownID)
        val rules = rules(stored["rules"]!!.jsonObject)
        val homeOrder = state.array("homeBattingOrderIDs").let(::ids)
        val awayOrder = state.array("awayBattingOrderIDs").let(::ids)
        // battingOrder is stored as text, and toInt throws when it is not numeric.
        val lineupOrder = stored.array("lineup").map { it.jsonObject }.sortedBy {
            it.text("battingOrder").toInt()
        }.map { id(it.text("playerID")) }
        val expectedOrder = if (stored.bool("isHome")) homeOrder else awayOrder
        // An empty stored lineup skips the check. Otherwise it must equal the own side's final
        // batting order exactly.
        require(lineupOrder.isEmpty() || lineupOrder == expectedOrder) { "旧比赛阵容变化无法可靠还原" }
        val homePositions = replayLegacyPositions(state, rules, home, "homeFieldingPlayerIDs")
        val awayPositions = replayLegacyPositions(state, rules, away, "awayFieldingPlayerIDs")
        // Timed games start with a single inning slot; other games get one slot per scheduled
        // inning.
        val innings = if (rules.timed) 1 else rules.innings
        // Each side's pitcher is whoever holds position 1 in its fielding map.
        var game = Game(
            id(stored.text("id")), home, away, rules,
            homeOrder = homeOrder, awayOrder = awayOrder,
            homePositions = homePositions, awayPositions = awayPositions,
            homePitcherID = homePositions[1], awayPitcherID = awayPositions[1],
            homeRunsByInning = MutableList(innings) { 0 }, awayRunsByInning = MutableList(innings) { 0 },
            createdAt = date(stored["createdAt"]) ?: error("创建时间缺失"),
            playedTimeZoneID = stored.optional("playedTimeZoneID")?.jsonPrimitive?.content ?: "Asia/Shanghai",
            ourTeamID = ownID
        )
        // Remembers whether the last event applied was a pitch, so result markers that merely echo
        // that pitch are skipped.
        var previousWasPitch = false
        for ((index, value) in events.withIndex()) {
            val item = value.jsonObject
            require(!item.bool("needsReview")) { "旧事件待复核，不能自动重放" }
            val notation = item["notation"]?.jsonPrimitive?.content.orEmpty()
            // 紧跟投球的 BB/K 结果标记和开场的计时/比赛事件不单独执行。
            if (notation in listOf("BB", "K", "\ua4d8") && previousWasPitch) {
                previousWasPitch = false
                continue
            }
            val category = item.text("category")
            // && binds tighter than ||, so this skips only the first event, when it is either an
            // opening clock PLAY or any game event.
            if (category == "clock" && notation == "PLAY" && index == 0 || category == "game" && index == 0) {
                previousWasPitch = false
                continue
            }
            val time = date(item["timestamp"]) ?: error("旧事件时间缺失")
            val command = when {
                // Only these four pitch notations translate. Any other pitch event must match a
                // later branch or it throws.
                category == "pitch" && notation in listOf("B", "C", "S", "F") -> Command(
                    "pitch", pitch = mapOf(
                        "B" to PitchAction.ball, "C" to PitchAction.calledStrike,
                        "S" to PitchAction.swingingStrike, "F" to PitchAction.foul
                    ).getValue(notation), at = time
                )
                // A batted ball needs a resolvedOutcome key to be replayed. Without one it falls
                // through to the error branch.
                category == "battedBall" && item["resolvedOutcome"] != null -> Command(
                    "play",
                    outcome = Outcome.entries.first {
                        it.title == item.text("resolvedOutcome")
                    },
                    decisions = item.array("runnerMovements").map { raw ->
                        val movement = raw.jsonObject
                        // The text labels map onto the same integer encoding as decision(): the
                        // batter is 0, out is -1, and both scoring and a non-scoring return home
                        // are 4.
                        Decision(
                            id(movement.text("playerID")),
                            when (movement.text("origin")) {
                                "打者" -> 0
                                "一垒跑者" -> 1
                                "二垒跑者" -> 2
                                "三垒跑者" -> 3
                                else -> error("旧记录起始垒位无法确认")
                            },
                            when (movement.text("destination")) {
                                "停留" -> 0
                                "到一垒" -> 1
                                "到二垒" -> 2
                                "到三垒" -> 3
                                "得分", "回本垒（不计分）" -> 4
                                "出局" -> -1
                                else -> error("旧记录跑者去向无法确认")
                            }
                        )
                    },
                    fielding = when (notation) {
                        "4-3", "5-3", "6-3" -> notation[0].digitToInt().let { assist ->
                            val put = notation[2].digitToInt()
                            Fielding(listOf(assist, put), listOf(assist), listOf(put))
                        }
                        "F7", "F8", "F9" -> notation.drop(1).toInt().let {
                            Fielding(listOf(it), putouts = listOf(it))
                        }
                        else -> notation.takeIf { it.startsWith("E") }?.drop(1)?.toIntOrNull()
                            ?.let { Fielding(errorPosition = it, status = "pending") }
                    },
                    at = time
                )
                // HBP and IBB are matched by notation alone, whatever the category.
                notation == "HBP" -> Command("hitByPitch", at = time)
                notation == "IBB" -> Command("intentionalWalk", at = time)
                // END becomes a scorer finish only when the stored state is final. Otherwise END
                // reaches the error branch.
                notation == "END" && state.bool("isFinal") -> {
                    Command(
                        "finish", text = "scorerDecision",
                        at = date(state["endedAt"]) ?: time
                    )
                }
                else -> error("旧事件 $notation 缺少可靠操作资料")
            }
            // Commands apply strictly in stored order, each tagged with its event's normalised ID.
            game = MatchEngine.apply(game, command, id(item.text("id")))
            previousWasPitch = category == "pitch"
        }
        // The legacy replay has no checkpoint to fall back on, so this final comparison is its
        // only consistency check.
        validateResult(game, state)
        return game
    }

    /**
     * Collects the listed fielders from the team roster, keyed by primary position.
     */
    private fun replayLegacyPositions(
        state: JsonObject, rules: Rules, team: Team, key: String
    ): Map<Int, String> {
        val identifiers = state.array(key).let(::ids).toSet()
        val positions = team.players.filter { it.id in identifiers }.associate { it.position to it.id }
        // Two fielders sharing a primary position collapse into one entry, so the count falls
        // short of rules.fielders and the check fails.
        require(positions.size == rules.fielders)
        return positions
    }

    /**
     * Compares the replayed game with the stored state one area at a time. Each failed require
     * throws IllegalArgumentException with a message naming that area.
     */
    private fun validateResult(game: Game, state: JsonObject) {
        require(game.isFinal == state.bool("isFinal")) { "重放比赛状态不一致" }
        require(
            game.inning == state.int("inning") &&
                game.isTop == state.bool("isTop") &&
                game.balls == state.int("balls") &&
                game.strikes == state.int("strikes") &&
                game.outs == state.int("outs")
        ) { "重放局面与原始资料不一致" }
        require(
            game.homeRunsByInning == state.array("homeRunsByInning").map { it.jsonPrimitive.int } &&
                game.awayRunsByInning == state.array("awayRunsByInning").map { it.jsonPrimitive.int }
        ) { "重放比分不一致" }
        require(
            game.homeHits == state.int("homeHits") &&
                game.awayHits == state.int("awayHits") &&
                game.homeErrors == state.int("homeErrors") &&
                game.awayErrors == state.int("awayErrors")
        ) { "重放数据不一致" }
        // Decodes a flat array of alternating player IDs and values into a map keyed by normalised
        // ID.
        fun <T> expected(key: String, decode: (JsonElement) -> T): Map<String, T> {
            val values = state.array(key)
            require(values.size % 2 == 0)
            return values.chunked(2).associate { id(it[0].jsonPrimitive.content) to decode(it[1]) }
        }
        val batting = expected("batting") { gameJson.decodeFromJsonElement<BattingLine>(it) }
        val pitching = expected("pitching") { gameJson.decodeFromJsonElement<PitchingLine>(it) }
        val fielding = expected("fielding") { gameJson.decodeFromJsonElement<FieldingLine>(it) }
        // Lines equal to the default are dropped on both sides. A player with an empty line on one
        // side and no entry on the other therefore still matches.
        require(game.batting.filterValues { it != BattingLine() } == batting.filterValues { it != BattingLine() }) {
            "重放打击统计与原始资料不一致"
        }
        require(game.pitching.filterValues { it != PitchingLine() } == pitching.filterValues { it != PitchingLine() }) {
            "重放投球统计与原始资料不一致"
        }
        require(game.fielding.filterValues { it != FieldingLine() } == fielding.filterValues { it != FieldingLine() }) {
            "重放守备统计与原始资料不一致"
        }
        // Stored base runners are alternating base numbers and runner objects, checked the same
        // way as situation snapshots.
        val baseRunners = state.array("baseRunners")
        require(baseRunners.size % 2 == 0)
        val bases = MutableList<String?>(3) { null }
        baseRunners.chunked(2).forEach { (base, runner) ->
            val position = base.jsonPrimitive.int
            require(position in 1..3 && bases[position - 1] == null)
            bases[position - 1] = id(runner.jsonObject.text("id"))
        }
        require(game.bases == bases) { "重放垒况与原始资料不一致" }
        require(
            game.homeOrder == state.array("homeBattingOrderIDs").let(::ids) &&
                game.awayOrder == state.array("awayBattingOrderIDs").let(::ids)
        ) { "重放打序不一致" }
        require(
            game.homeBatterIndex == state.int("homeBatterIndex") &&
                game.awayBatterIndex == state.int("awayBatterIndex")
        ) { "重放棒次不一致" }
        // Pitcher IDs are compared only when the state stores them.
        state.optional("activeHomePitcherID")?.jsonPrimitive?.content?.let {
            require(game.homePitcherID == id(it)) { "主队投手不一致" }
        }
        state.optional("activeAwayPitcherID")?.jsonPrimitive?.content?.let {
            require(game.awayPitcherID == id(it)) { "客队投手不一致" }
        }
        // Positions are checked for each side only when that side's fielding list is stored. Each
        // fielder is keyed by primary position from that side's roster.
        listOf("home" to state.getValue("homeTeam").jsonObject, "away" to state.getValue("awayTeam").jsonObject)
            .forEach { (side, team) ->
                state.optional("${side}FieldingPlayerIDs")?.jsonArray?.let { raw ->
                    val identifiers = ids(raw)
                    val positions = team.array("players").associate {
                        id(it.jsonObject.text("id")) to it.jsonObject.int("primaryPosition")
                    }
                    val fielders = identifiers.associateBy { positions.getValue(it) }
                    require(
                        fielders.size == identifiers.size &&
                            fielders == if (side == "home") game.homePositions else game.awayPositions
                    ) {
                        "重放守位不一致"
                    }
                }
                state.optional("${side}ExitedPlayerIDs")?.jsonArray?.let { raw ->
                    val teamIDs = team.array("players").map { id(it.jsonObject.text("id")) }.toSet()
                    // Only exited players belonging to this team are compared, so the other side's
                    // exits do not affect this check.
                    require(game.exitedPlayers.intersect(teamIDs) == ids(raw).toSet()) {
                        "已退场球员不一致"
                    }
                }
            }
        // Each remaining responsibility and runner set is compared only when present in the state.
        // The sets compare without regard to order.
        state.optional("walkResponsiblePitcherID")?.jsonPrimitive?.content?.let {
            require(game.walkResponsiblePitcherID == id(it)) { "保送责任投手不一致" }
        }
        state.optional("strikeoutResponsibleBatterID")?.jsonPrimitive?.content?.let {
            require(game.strikeoutResponsibleBatterID == id(it)) { "三振责任打者不一致" }
        }
        state.optional("runnerPitcherIDs")?.jsonArray?.let { raw ->
            require(raw.size % 2 == 0)
            require(game.runnerPitcherIDs == raw.chunked(2).associate {
                id(it[0].jsonPrimitive.content) to id(it[1].jsonPrimitive.content)
            }) { "跑者投手责任不一致" }
        }
        state.optional("unearnedRunnerIDs")?.jsonArray?.let {
            require(game.unearnedRunnerIDs == ids(it).toSet()) { "非自责跑者不一致" }
        }
        state.optional("automaticRunnerIDs")?.jsonArray?.let {
            require(game.automaticRunnerIDs == ids(it).toSet()) { "自动跑者不一致" }
        }
    }
}
