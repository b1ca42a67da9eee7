/*
 * Turns a recorded game command into a single-key JSON object in an iOS history-command shape. It
 * uses the game before and after the command and the runner decisions that took effect.
 * encodeForJournal checks one extra rule and then calls encodeAction. encodeAction switches on the
 * command kind, builds a payload with positional keys "_0", "_1", … and wraps it under a tag
 * derived from the kind. Shared helpers turn players, runner decisions and fielding routes into
 * nested JSON, and fixed maps turn internal keys into Chinese labels. observation serializes a
 * pitch entry's observation on its own and is not called by encodeAction.
 */
package cc.soldera.core

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object AppleHistoryCommandCodec {
    /**
     * Looked up by c.runnerKind for the "adjudication" and "violation" kinds; getValue throws
     * NoSuchElementException for any key not listed here.
     */
    private val violations = mapOf(
        "balk" to "投手犯规",
        "quickPitch" to "快速投球",
        "illegalPitch" to "违规投球",
        "foreignSubstance" to "球体处理违规",
        "batterOutOfBox" to "踏出打击区击球",
        "batterInterference" to "打者干扰",
        "illegalBat" to "违规球棒",
        "battingOutOfTurn" to "打击次序错误",
        "catcherInterference" to "捕手干扰打击",
        "plateObstruction" to "本垒阻挡或冲撞",
        "obstruction" to "阻挡跑垒",
        "fakeTag" to "假触杀",
        "detachedEquipment" to "脱离装备触球",
        "runnerInterference" to "跑者干扰",
        "runningLaneInterference" to "跑垒限制道干扰",
        "coachInterference" to "教练员干扰",
        "passingRunner" to "超越前位跑者",
    )

    /**
     * Used only by the "runner" kind. Keys such as "balk" and "runnerInterference" also appear in
     * violations with different labels, so the command kind decides which text is written.
     */
    private val runners = mapOf(
        "stolenBase" to "偷垒成功", "doubleSteal" to "双重盗垒", "delayedSteal" to "延迟盗垒",
        "relayAdvance" to "守备转传时额外进垒", "defensiveErrorAdvance" to "守备失误造成额外进垒",
        "caughtStealing" to "跑垒出局", "pickoff" to "牵制出局", "tagOut" to "触杀出局",
        "forceOut" to "封杀出局", "appealOut" to "申诉出局",
        "leftEarly" to "离垒过早", "missedBase" to "漏踩垒位", "outOfBasePath" to "跑出限制道",
        "passedRunner" to "超越前位跑者", "runnerInterference" to "跑者妨碍守备",
        "runnerHitByBall" to "跑垒员被击球击中", "coachAssistance" to "教练员帮助跑者",
        "wildPitch" to "球太偏，跑者进垒", "passedBall" to "捕手漏球，跑者进垒",
        "uncertainLooseBall" to "球漏过去，分不清原因", "balk" to "投手犯规，跑者进垒",
    )

    /**
     * "finish" looks up c.text here, while "suspend" always uses "suspended", so an unlisted
     * finish text throws.
     */
    private val endReasons = mapOf(
        "regulation" to "规定局数完成", "walkOff" to "再见分结束",
        "timeLimit" to "时间限制结束", "mercyRule" to "提前结束规则",
        "forfeit" to "弃权结束", "weather" to "天气或场地原因",
        "suspended" to "比赛中断", "scorerDecision" to "记录员结束记录",
    )

    /**
     * This map and the three below are read only by the "adjudication" kind, each through
     * getValue, so an unknown key aborts the encoding.
     */
    private val statuses = mapOf(
        "live" to "活球", "dead" to "死球",
        "delayedDead" to "延迟死球", "umpireDecision" to "按裁判宣判",
    )

    private val previous = mapOf(
        "notApplicable" to "不涉及上一比赛结果",
        "keep" to "保留上一比赛结果",
        "cancel" to "取消上一比赛结果",
    )

    private val appearances = mapOf(
        "continueAtBat" to "继续当前打席",
        "batterOut" to "打者出局",
        "batterFirst" to "打者上一垒",
    )

    private val credits = mapOf(
        "none" to "不另记打击结果",
        "single" to "一垒安打",
        "double" to "二垒安打",
        "triple" to "三垒安打",
        "homeRun" to "本垒打",
        "reachedOnError" to "守备失误上垒",
        "fieldersChoice" to "野手选择",
        "sacrifice" to "牺牲打",
    )

    /**
     * Every ID written to the output goes through here, so emitted IDs are always upper case.
     */
    private fun uid(value: String): String = appleUUID(value).uppercase()

    // 毫秒时间戳转为自 Apple 参考日期（2001-01-01）起的秒数
    private fun date(value: Long): JsonPrimitive =
        JsonPrimitive(BigDecimal.valueOf(value).movePointLeft(3) - BigDecimal("978307200"))
    /**
     * An absent key and an explicit JSON null are treated alike and both return null, so callers
     * simply omit the field.
     */
    private fun JsonObject.optional(key: String): JsonElement? = get(key)?.takeIf { it != JsonNull }
    private fun idList(values: Iterable<String>): JsonArray = buildJsonArray { values.forEach { add(uid(it)) } }

    /**
     * With the default empty payload, tagged("out") yields {"out":{}}.
     */
    private fun tagged(kind: String, values: JsonObject = buildJsonObject {}): JsonObject = buildJsonObject {
        put(kind, values)
    }

    /**
     * position defaults to the player's stored position; the lineup kind passes the position taken
     * from the field map instead.
     */
    private fun player(p: Player, position: Int = p.position): JsonObject = buildJsonObject {
        put("id", uid(p.id))
        // Falls back to the plain name when no Chinese name is set.
        put("chineseName", p.chineseName ?: p.name)
        put("englishName", p.englishName)
        // The same jersey strings are written twice, as parsed integers and as the raw strings;
        // toInt throws NumberFormatException for a non-numeric number.
        putJsonArray("numbers") { p.jerseyNumbers.forEach { add(it.toInt()) } }
        putJsonArray("jerseyNumbers") { p.jerseyNumbers.forEach { add(it) } }
        // Checked after the earlier fields are written, but a position such as 0 or 11 still
        // aborts the whole encoding with IllegalArgumentException.
        require(position in 1..10) { "iOS 球员守位缺失" }
        put("primaryPosition", position)
    }

    private fun decision(d: Decision, people: Map<String, Player>) = buildJsonObject {
        put("id", uid(d.playerID))
        // people must contain the decision's player, or getValue throws.
        put("player", player(people.getValue(d.playerID)))
        // Origin 0 means the batter; any other value is written as a base number.
        val origin = if (d.origin == 0) tagged("batter")
        else tagged("base", buildJsonObject { put("_0", d.origin) })
        put("origin", origin)
        // Example: a runner from second who scores gives origin {"base":{"_0":2}} and destination
        // {"score":{}}; a destination of 5 throws IllegalStateException.
        val destination = when (d.destination) {
            -1 -> tagged("out")
            0 -> tagged("hold")
            4 -> tagged("score")
            in 1..3 -> tagged("base", buildJsonObject { put("_0", d.destination) })
            else -> error("跑者去向无效")
        }
        put("destination", destination)
    }

    private fun moves(values: List<Decision>, people: Map<String, Player>): JsonArray =
        buildJsonArray { values.forEach { add(decision(it, people)) } }

    /**
     * Builds the defensive summary from the observation's fielding when present (id "SITUATION"),
     * otherwise from the command's fielding (id "ANDROID"). It returns null when neither exists or
     * the observation says "noFielding".
     */
    internal fun defensive(c: Command, moves: List<Decision>): JsonObject? {
        val observation = c.observation?.fielding
        val fielding = observation ?: c.fielding ?: return null
        if (observation?.status == "noFielding") return null
        // Every decision whose destination is -1 counts as an out to credit.
        val putoutCount = moves.count { it.destination == -1 }
        val isFlyOutOutcome = c.outcome in setOf(
            Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.sacrificeFly, Outcome.infieldFly,
        )
        // Only with a recorded observation: outs whose own decision carries recorded fielding are
        // credited from that runner's route rather than the main route.
        val representedRunnerPutouts = if (observation == null || fielding.status != "recorded") emptyList()
        else moves.filter { it.destination == -1 && it.fielding?.status == "recorded" }
        // The remaining outs are credited from the main route; coerceAtLeast keeps the count from
        // going negative.
        val unassignedRunnerPutouts = (putoutCount - representedRunnerPutouts.size).coerceAtLeast(0)
        val putouts = if (observation != null) {
            val primary = if (fielding.status == "recorded" && unassignedRunnerPutouts > 0) {
                // Fly-type outcomes credit the first fielder on the route; others credit the last
                // N. Route [6,4,3] with two unassigned outs gives putouts [4,3] on a grounder but
                // [6] on a flyOut.
                if (isFlyOutOutcome) fielding.route.take(1) else fielding.route.takeLast(unassignedRunnerPutouts)
            } else {
                emptyList()
            }
            // Each runner-level out adds the last position of that runner's own route.
            primary + representedRunnerPutouts.mapNotNull { it.fielding?.route?.lastOrNull() }
        } else {
            // Without an observation, explicit putouts on the fielding win and are derived only
            // when empty.
            fielding.putouts.ifEmpty {
                if (fielding.status != "recorded" || putoutCount == 0) emptyList()
                else if (isFlyOutOutcome) fielding.route.take(1) else fielding.route.takeLast(putoutCount)
            }
        }
        // Assists are every fielder on a route except the last, and none for fly-type outcomes.
        // Main route [6,4,3] plus runner route [5,4] gives [6,4] + [5], then distinct and sorted
        // [4,5,6].
        val assists = if (observation != null) {
            ((if (fielding.status == "recorded" && unassignedRunnerPutouts > 0 && !isFlyOutOutcome)
                fielding.route.dropLast(1) else emptyList()) +
                representedRunnerPutouts.flatMap { it.fielding!!.route.dropLast(1) }).distinct().sorted()
        } else {
            fielding.assists.ifEmpty {
                if (fielding.status == "recorded" && putoutCount > 0 && !isFlyOutOutcome)
                    fielding.route.dropLast(1) else emptyList()
            }
        }
        return buildJsonObject {
            put("id", if (observation != null) "SITUATION" else "ANDROID")
            put("title", "本球守备")
            // With an observation, hits and empty routes take the outcome's notation, and
            // requireNotNull throws if there is no outcome. Otherwise the route is joined, e.g.
            // "6-4-3"; an empty route gives "E5" for an error at 5, or the placeholder.
            val notation = if (observation != null && (c.outcome?.isHit == true || fielding.route.isEmpty()))
                requireNotNull(c.outcome).notation
            else fielding.route.joinToString("-").ifEmpty {
                fielding.errorPosition?.let { "E$it" } ?: "待补"
            }
            put("notation", notation)
            put("routePositions", gameJson.encodeToJsonElement(fielding.route))
            put("assistPositions", gameJson.encodeToJsonElement(assists))
            put("putoutPositions", gameJson.encodeToJsonElement(putouts))
            fielding.errorPosition?.let { put("errorPosition", it) }
        }
    }

    /**
     * Returns null when the entry has no observation.
     */
    fun observation(event: PitchEntry): JsonObject? =
        event.observation?.let { observation ->
            buildJsonObject {
                put("type", observation.type)
                put("precision", observation.precision)
                observation.region?.let { put("region", it) }
                observation.x?.let { put("x", it) }
                observation.y?.let { put("y", it) }
                observation.fielding?.let { put("fielding", observationRoute(event, it)) }
                // 所有跑者都只是无守备记录的“安打”占位时，不写 runnerDetails。
                val independentRunnerFielding = event.decisions.any {
                    !(it.cause == "hit" && it.fielding == null && it.route.isEmpty() && it.errorPosition == null)
                }
                val runnerDetails = if (independentRunnerFielding) event.decisions else emptyList()
                if (runnerDetails.isNotEmpty()) {
                    putJsonArray("runnerDetails") {
                        runnerDetails.forEach { decision ->
                            add(buildJsonObject {
                                put("playerID", uid(decision.playerID))
                                put("cause", decision.cause)
                                // Without its own fielding object, a decision's route and error
                                // position are wrapped in one. Status is "pending" when only an
                                // error position exists, and nothing is written when both are
                                // empty.
                                val fielding = decision.fielding
                                    ?: if (decision.route.isEmpty() && decision.errorPosition == null) null
                                    else Fielding(
                                        route = decision.route,
                                        errorPosition = decision.errorPosition,
                                        status = if (decision.route.isEmpty()) "pending" else "recorded",
                                    )
                                fielding?.let { put("fielding", observationRoute(event, it)) }
                            })
                        }
                    }
                }
            }
        }

    /**
     * Participants come from the entry, not from the fielding, so every route object written for
     * one entry lists the same participants.
     */
    private fun observationRoute(entry: PitchEntry, fielding: Fielding): JsonObject = buildJsonObject {
        put("status", fielding.status)
        put("route", gameJson.encodeToJsonElement(fielding.route))
        fielding.errorPosition?.let { put("errorPosition", it) }
        putJsonArray("participants") {
            entry.participants.forEach {
                add(buildJsonObject {
                    put("position", it.position)
                    put("playerID", uid(it.playerID))
                    put("name", it.name)
                    put("number", it.number)
                })
            }
        }
    }

    /**
     * Same output as encodeAction, except that a lineup command made while the game is still
     * pregame is rejected with IllegalArgumentException.
     */
    fun encodeForJournal(
        c: Command,
        before: Game,
        after: Game,
        effectiveMoves: List<Decision>,
        reviewEvent: JsonObject? = null,
    ): JsonObject {
        require(!(c.kind == "lineup" && before.isPregame)) { "赛前阵容须更新 iOS 检查点，不能写成普通历史操作" }
        return encodeAction(c, before, after, effectiveMoves, reviewEvent)
    }

    fun encodeAction(
        c: Command,
        before: Game,
        after: Game,
        effectiveMoves: List<Decision>,
        reviewEvent: JsonObject? = null,
    ): JsonObject {
        // Commands carrying player updates or lineup replacements are rejected rather than
        // exported without them.
        require(c.playerUpdates.isNullOrEmpty() && c.lineupReplacements.isNullOrEmpty()) {
            "球员资料更正／阵容替补尚未完成 iOS 历史转换，不能忽略后导出"
        }
        // The roster comes from the state before the command; associateBy keeps the last player
        // for a duplicated ID, and any decision naming a player not in it throws.
        val people = (before.home.players + before.away.players).associateBy { it.id }
        // Optional slots are skipped rather than nulled, so a "play" without a defensive summary
        // has keys _0 and _2 but no _1.
        val action = when (c.kind) {
            "pitch" -> buildJsonObject { put("_0", requireNotNull(c.pitch).title) }
            "play" -> buildJsonObject {
                put("_0", requireNotNull(c.outcome).title)
                defensive(c, effectiveMoves)?.let { put("_1", it) }
                put("_2", moves(effectiveMoves, people))
                c.timingRunCounts?.let { put("_3", it) }
            }
            "droppedThirdStrike" -> buildJsonObject { put("_0", moves(effectiveMoves, people)) }
            "illegal" -> buildJsonObject {
                c.pitch?.let { put("_0", it.title) }
                put("_1", c.wasThrown)
                c.outcome?.let { put("_2", it.title) }
                defensive(c, effectiveMoves)?.let { put("_3", it) }
                // Runner moves are written only when the illegal command also has an outcome.
                if (c.outcome != null) put("_4", moves(effectiveMoves, people))
                c.timingRunCounts?.let { put("_5", it) }
                put("_6", c.penaltyApplied)
            }
            "adjudication" -> buildJsonObject {
                val adjudication = requireNotNull(c.adjudication)
                // The violation label comes from c.runnerKind, looked up in violations, not in
                // runners.
                put("_0", violations.getValue(requireNotNull(c.runnerKind)))
                put("_1", buildJsonObject {
                    put("ballStatus", statuses.getValue(adjudication.ballStatus))
                    put("previousPlayDisposition", previous.getValue(adjudication.previousPlay))
                    put("plateAppearanceDisposition", appearances.getValue(adjudication.plateAppearance))
                    put("runnerDecisions", moves(effectiveMoves, people))
                    put("countsAsAtBat", adjudication.countsAsAtBat)
                    put("isFinalRuling", adjudication.isFinal)
                    put("battingCredit", credits.getValue(adjudication.battingCredit))
                    put("runsBattedIn", adjudication.runsBattedIn)
                    put("earnedRuns", adjudication.earnedRuns)
                    adjudication.errorPlayerID?.let { put("fieldingErrorPlayerID", uid(it)) }
                })
            }
            "violation" -> buildJsonObject {
                put("_0", violations.getValue(requireNotNull(c.runnerKind)))
                put("_1", moves(effectiveMoves, people))
            }
            "runner" -> buildJsonObject {
                put("_0", runners.getValue(requireNotNull(c.runnerKind)))
                put("_1", moves(effectiveMoves, people))
                c.timingRunCounts?.let { put("_2", it) }
            }
            "fielder" -> buildJsonObject {
                put("_0", uid(requireNotNull(c.playerID)))
                put("_1", uid(requireNotNull(c.replacementID)))
            }
            "batter" -> buildJsonObject { put("_0", uid(requireNotNull(c.playerID))) }
            "pitcher" -> buildJsonObject { put("_0", uid(requireNotNull(c.playerID))) }
            "extraInning" -> buildJsonObject {
                put("_0", c.flag)
                put("_1", gameJson.encodeToJsonElement(c.runnerBases))
            }
            "doubleSwitch" -> buildJsonObject {
                put("_0", uid(requireNotNull(c.playerID)))
                put("_1", uid(requireNotNull(c.replacementID)))
                put("_2", requireNotNull(c.position))
                put("_3", uid(requireNotNull(c.secondPlayerID)))
                put("_4", uid(requireNotNull(c.secondReplacementID)))
                put("_5", requireNotNull(c.secondPosition))
            }
            "pinchRunner" -> buildJsonObject {
                put("_0", requireNotNull(c.position))
                put("_1", uid(requireNotNull(c.playerID)))
            }
            "placeTB" -> buildJsonObject {
                put("_0", uid(requireNotNull(c.playerID)))
                c.position?.let { put("_1", it) }
            }
            "position" -> buildJsonObject {
                put("_0", uid(requireNotNull(c.playerID)))
                put("_1", requireNotNull(c.position))
            }
            "reopen" -> buildJsonObject { put("_0", c.flag) }
            "decision" -> buildJsonObject { put("_0", c.flag) }
            "lineup" -> buildJsonObject {
                val home = requireNotNull(c.homeSide)
                // The lineup is read from the state after the command, while base runners below
                // still resolve against the before roster.
                val team = if (home) after.home else after.away
                val order = requireNotNull(if (home) after.homeOrder else after.awayOrder)
                val field = requireNotNull(if (home) after.homePositions else after.awayPositions)
                val value = buildJsonObject {
                    put("isHome", home)
                    put("players", buildJsonArray {
                        team.players.forEach { member ->
                            add(player(member, field.entries.firstOrNull { it.value == member.id }?.key ?: member.position))
                        }
                    })
                    put("battingIDs", idList(order))
                    // toSortedMap orders fielding IDs by position key.
                    put("fieldingIDs", idList(field.toSortedMap().values))
                    (if (home) after.homeDesignatedHitterID else after.awayDesignatedHitterID)?.let { put("dhID", uid(it)) }
                    (if (home) after.homePitcherID else after.awayPitcherID)?.let { put("pitcherID", uid(it)) }
                    // The batter index wraps around the order: index 10 with nine batters anchors
                    // order[1]. An empty order throws ArithmeticException.
                    put("anchorID", uid(order[(if (home) after.homeBatterIndex else after.awayBatterIndex) % order.size]))
                    put("runners", buildJsonArray {
                        // Runners are flattened into pairs of base number and player: bases [null,
                        // "a", "b"] give [2, player a, 3, player b].
                        after.bases.forEachIndexed { index, id -> id?.let { add(index + 1); add(player(people.getValue(it))) } }
                    })
                    put("automaticIDs", idList(after.automaticRunnerIDs.sorted()))
                    put("changes", buildJsonArray { add("阵容调整") })
                }
                put("_0", value)
            }
            "review" -> buildJsonObject {
                // The id and category are copied from the matching source event with getValue,
                // which throws if either is missing.
                val source = reviewEvent ?: throw IllegalArgumentException("复核缺少原始 iOS 事件对应，不能猜测编号")
                put("_0", buildJsonObject {
                    put("id", source.getValue("id"))
                    put("title", c.text)
                    put("category", source.getValue("category"))
                    put("note", c.reviewNote ?: c.text)
                    val outcome = c.outcome
                    if (outcome != null) {
                        put("resolvedOutcome", outcome.title)
                        put("notation", outcome.notation)
                    } else {
                        source.optional("notation")?.let { put("notation", it) }
                    }
                    source.optional("primaryPlayerID")?.let { put("primaryPlayerID", it) }
                    (c.playerID?.let { JsonPrimitive(uid(it)) } ?: source.optional("secondaryPlayerID"))
                        ?.let { put("secondaryPlayerID", it) }
                    source.optional("ballStatus")?.let { put("ballStatus", it) }
                })
            }
            "swap" -> return tagged("swapOpeningSides")
            "finish", "suspend" -> buildJsonObject {
                // A suspension always uses the "suspended" reason and is tagged "finish" at the
                // end.
                put("_0", endReasons.getValue(if (c.kind == "suspend") "suspended" else c.text))
                put("_1", date(c.at))
            }
            "clock" -> buildJsonObject {
                // "resume" is written as "start"; any other clock text passes through unchanged.
                put("_0", when (c.text) { "resume" -> "start"; else -> c.text })
                put("_1", date(c.at))
            }
            "endHalf" -> buildJsonObject {}
            "note" -> buildJsonObject { put("_0", c.text) }
            "skipTB" -> buildJsonObject {}
            "enableTB" -> buildJsonObject { put("_0", gameJson.encodeToJsonElement(c.runnerBases)) }
            "intentionalWalk" -> buildJsonObject {}
            "foulBunt", "hitByPitch" -> buildJsonObject {}
            "situation" -> buildJsonObject {
                // Copies the command's situation snapshot; its runners use the same
                // base-and-player pairs as the lineup.
                val situation = requireNotNull(c.situation)
                put("_0", buildJsonObject {
                    put("inning", situation.inning)
                    put("isTop", situation.isTop)
                    put("balls", situation.balls)
                    put("strikes", situation.strikes)
                    put("outs", situation.outs)
                    put("awayScore", situation.awayScore)
                    put("homeScore", situation.homeScore)
                    put("batterIndex", situation.batterIndex)
                    situation.pitcherID?.let { put("pitcherID", uid(it)) }
                    put("runners", buildJsonArray {
                        situation.bases.forEachIndexed { index, id ->
                            id?.let { add(index + 1); add(player(people.getValue(it))) }
                        }
                    })
                })
            }
            else -> error("此操作没有直接的 Swift HistoryCommand：${c.kind}")
        }
        // Two kinds are renamed for the tag, "illegal" to "illegalPitch" and "suspend" to
        // "finish"; every other tag is the command kind itself.
        return tagged(if (c.kind == "illegal") "illegalPitch" else if (c.kind == "suspend") "finish" else c.kind, action)
    }
}
