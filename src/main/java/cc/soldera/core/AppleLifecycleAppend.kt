/*
 * Appends one lifecycle action (suspend, finish, reopen, note or clock) to one game inside a
 * backup file and returns the rewritten file bytes. append checks the command against the stored
 * history, applies it through MatchEngine to get the expected game, then edits the raw JSON state
 * copy-on-write, adding one log entry, one scoring event and one journal operation. The edited
 * game is validated and replayed, and the replay must agree with the engine result before the
 * payload is re-encoded and its checksum recomputed. The input byte array is only read, and every
 * failed check throws.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** 将生命周期操作无损追加到来源备份：派生事件/日志编号，重放校验后重写 payload 与 checksum。 */
internal object AppleLifecycleAppend {
    /**
     * Display text for each supported finish reason key; a finish command whose text is not a key
     * here throws in append.
     */
    private val reasons = mapOf(
        "regulation" to "规定局数完成",
        "walkOff" to "再见分结束",
        "timeLimit" to "时间限制结束",
        "mercyRule" to "提前结束规则",
        "forfeit" to "弃权结束",
        "weather" to "天气或场地原因",
        "scorerDecision" to "记录员结束记录",
    )

    /**
     * Converts epoch milliseconds to seconds as an exact BigDecimal and subtracts a fixed offset,
     * with no rounding; for example 978307201500 ms gives 978307201.500 − 978307200 = 1.500.
     */
    internal fun date(ms: Long): JsonPrimitive = JsonPrimitive(BigDecimal.valueOf(ms).movePointLeft(3).subtract(BigDecimal("978307200")))
    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte, so always 64 characters.
     */
    internal fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Derives a deterministic UUID-shaped string, so the same operation always yields the same
     * event and log IDs, while the component ("event0" or "log0") keeps them apart.
     */
    internal fun stable(id: String, component: String): String {
        // The ID is uppercased before hashing, so IDs differing only in letter case give the same
        // result.
        val h = hash((id.uppercase() + component).toByteArray()).take(32)
        // The 32 hex characters are split 8-4-4-4-12 and uppercased.
        return "${h.take(8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}".uppercase()
    }

    /**
     * Treats a missing key and an explicit JSON null alike by returning null.
     */
    private fun JsonObject.optional(key: String) = this[key].takeIf { it != null && it != JsonNull }

    /**
     * Builds the situation snapshot used as beforeSituation and afterSituation of a scoring event.
     */
    internal fun situation(state: JsonObject): JsonObject = buildJsonObject {
        // Only keys that are present and non-null are copied, so absent fields stay absent rather
        // than becoming null.
        for (key in listOf(
            "inning", "isTop", "balls", "strikes", "outs", "homeRunsByInning", "awayRunsByInning",
            "homeBatterIndex", "awayBatterIndex", "activeHomePitcherID", "activeAwayPitcherID",
            "runnerPitcherIDs", "unearnedRunnerIDs", "extraFoulUsed"
        )) state.optional(key)?.let { put(key, it) }
        putJsonArray("baseRunners") {
            // baseRunners is stored as a flat array alternating base number and runner object;
            // chunked(2) pairs them, and the pairs are sorted by base so the output order does not
            // depend on stored order.
            state.getValue("baseRunners").jsonArray.chunked(2).sortedBy { it[0].jsonPrimitive.int }.forEach { (base, id) ->
                add(buildJsonObject { put("base", base); put("playerID", id.jsonObject.getValue("id")) })
            }
        }
        // Batting orders are included only when recordsLineupSnapshots is true; a missing or null
        // flag counts as false.
        val lineups = state.optional("recordsLineupSnapshots")?.jsonPrimitive?.boolean == true
        if (lineups) listOf("homeBattingOrderIDs", "awayBattingOrderIDs").forEach { put(it, state.getValue(it)) }
    }

    /**
     * Builds the context stored on the journal operation, always from the state before the
     * command.
     */
    internal fun context(state: JsonObject): JsonObject = buildJsonObject {
        put("inning", state.getValue("inning"))
        put("isTop", state.getValue("isTop"))
        // The batter index follows the batting side: with isTop true the away index is used,
        // otherwise the home index.
        put("batterIndex", state.getValue(if (state.getValue("isTop").jsonPrimitive.boolean) "awayBatterIndex" else "homeBatterIndex"))
        for (side in listOf("home", "away")) {
            put("${side}Order", state.getValue("${side}BattingOrderIDs"))
            put("${side}Fielders", state.getValue("${side}FieldingPlayerIDs"))
        }
        // Flat list of player ID and primary position pairs, home team players first, then away.
        putJsonArray("positions") {
            for (side in listOf("homeTeam", "awayTeam")) {
                state.getValue(side).jsonObject.getValue("players").jsonArray.forEach {
                    add(it.jsonObject.getValue("id")); add(it.jsonObject.getValue("primaryPosition"))
                }
            }
        }
        putJsonArray("runners") {
            // Unlike situation, runners keep their stored order and stay flat base/ID pairs.
            state.getValue("baseRunners").jsonArray.chunked(2).forEach { (base, id) -> add(base); add(id.jsonObject.getValue("id")) }
        }
    }

    /**
     * Throws on any unsupported or inconsistent input; otherwise returns new file bytes with only
     * the selected game changed.
     */
    fun append(bytes: ByteArray, gameID: String, command: Command, operationID: String): ByteArray {
        val operation = appleUUID(operationID)
        // A non-positive timestamp is rejected.
        require(command.at > 0) { "来源操作含尚未支持的附加资料" }
        // Rebuilds the command from its kind, at and the one field that kind may carry (text, or
        // flag for reopen); the check below compares the original with this rebuilt one.
        val expected = when (command.kind) {
            "suspend" -> { require(command.text in setOf("", "suspended")); Command("suspend", text = command.text, at = command.at) }
            "finish" -> Command("finish", text = command.text, at = command.at)
            "reopen" -> Command("reopen", flag = command.flag, at = command.at)
            "note" -> Command("note", text = command.text, at = command.at)
            "clock" -> Command("clock", text = command.text, at = command.at)
            else -> throw IllegalArgumentException("此来源操作尚未支持无损写回")
        }
        require(command == expected) { "来源操作含尚未支持的附加资料" }
        val sourceBackup = AppleSourceBackup.prepare(bytes)
        val gameUUID = appleUUID(gameID)
        // single throws unless exactly one game has this ID.
        val selected = sourceBackup.games().single { it.id == gameUUID }
        // The history must be complete, not taken from another source, and non-empty.
        require(!selected.incompletePrefix && selected.historySourceID == null && selected.journal.isNotEmpty()) { "来源历史不完整，原文件未修改" }
        val inspection = AppleBackupEnvelope.inspect(bytes)
        val rawGames = inspection.snapshot.getValue("games").jsonArray
        // The raw JSON game is matched by normalising its stored ID the same way as the requested
        // ID.
        val raw = rawGames.map { it.jsonObject }.single { appleUUID(it.getValue("id").jsonPrimitive.content) == selected.id }
        val rawState = raw.getValue("state").jsonObject
        val rawJournal = rawState.getValue("historyJournal").jsonObject
        require(rawJournal.getValue("operations").jsonArray.size < 10000) { "来源历史过长" }
        val sourceIds = mutableSetOf<String>()
        val dates = mutableListOf<BigDecimal>()
        // Scanning the game alone first captures only its dates; the whole-snapshot scan that
        // follows adds IDs from every game, and the dates it adds are then discarded.
        appendScan(dates, sourceIds, raw)
        val liveDates = dates.toList()
        // 整个快照只用于收集已占用的编号，时间只与本场比赛比较
        appendScan(dates, sourceIds, inspection.snapshot)
        dates.clear()
        dates.addAll(liveDates)
        // BigDecimal comparison ignores scale, so 1.5 and 1.500 compare equal; the command may
        // share the latest time but not precede it.
        require(dates.all { BigDecimal(date(command.at).content) >= it }) { "操作时间早于来源记录，原文件未修改" }
        val eventId = stable(operation, "event0")
        val logId = stable(operation, "log0")
        // Event and log IDs are lowercased to match the lowercase form the scan collects.
        val ids = listOf(operation, eventId.lowercase(), logId.lowercase())
        // Checks that the three IDs are pairwise different and that none is already used anywhere
        // in the snapshot.
        require(ids.distinct().size == 3 && ids.none(sourceIds::contains)) { "来源操作编号重复，原文件未修改" }
        if (command.kind == "reopen") {
            // A missing or null canResumePrecisely blocks reopen just as false does.
            val canResumePrecisely = rawState.optional("canResumePrecisely")?.jsonPrimitive?.boolean
            require(canResumePrecisely == true) { "旧比赛恢复阶段需独立核对" }
        }
        require(!selected.halfEndedAwaitingDecision || command.kind != "reopen") { "此恢复会换边，须使用完整局面写入" }
        if (command.kind == "clock") {
            require(command.text in setOf("start", "resume", "pause")) { "时钟显示切换尚未支持来源写入" }
            require(command.text != "pause" || selected.clockRunningSince != null) { "比赛计时已经暂停" }
            // When the clock is stopped, stored elapsed time must be above zero, so a clock
            // command cannot start a game whose elapsed time is zero or absent.
            require(selected.clockRunningSince != null || (rawState.optional("clockElapsedSeconds")?.jsonPrimitive?.content?.let { BigDecimal(it) } ?: BigDecimal.ZERO) > BigDecimal.ZERO) { "首次开赛须使用完整开赛写入" }
        }
        // The engine result supplies the revision, final flag, clock and journal that the edited
        // JSON must later reproduce on replay.
        val after = MatchEngine.apply(selected, command, operation)
        // setState and remove replace newState with a new object each time, leaving rawState
        // unchanged for the before situation and the context.
        var newState = rawState
        fun setState(key: String, value: JsonElement) {
            newState = JsonObject(newState + (key to value))
        }
        fun remove(vararg keys: String) {
            newState = JsonObject(newState - keys.toSet())
        }
        // Chooses the entry text, optional notation and category; clock commands fall to the last
        // branch, where only pause maps to PAUSE and start or resume map to RESUME.
        val (text, notation, category) = when (command.kind) {
            "note" -> Triple(command.text, null, "substitution")
            "suspend" -> Triple("比赛中断：已保存当前局面，可稍后继续", "SUSP", "game")
            "finish" -> {
                // Finish writes the final flag, end time, reason and resume flag and drops any
                // pending decision.
                val reason = reasons[command.text] ?: throw IllegalArgumentException("结束原因尚未支持")
                setState("isFinal", JsonPrimitive(true))
                setState("endedAt", date(command.at))
                setState("endReason", JsonPrimitive(reason))
                setState("canResumePrecisely", JsonPrimitive(true))
                remove("pendingDecision")
                Triple("比赛结束：$reason", "END", "game")
            }
            "reopen" -> {
                setState("isFinal", JsonPrimitive(false))
                remove("endedAt", "endReason", "pendingDecision")
                setState("dismissedWalkOffHalf", JsonPrimitive(selected.halfKey))
                Triple("比赛恢复为进行中，计时暂停", "REOPEN", "game")
            }
            else -> if (command.text == "pause") Triple("比赛计时暂停", "PAUSE", "clock") else Triple("比赛计时继续", "RESUME", "clock")
        }
        if (command.kind != "note") {
            // Finish, suspend and pause add the running interval to the elapsed seconds before the
            // running mark is replaced.
            if (command.kind in listOf("finish", "suspend") || command.kind == "clock" && command.text == "pause") {
                rawState.optional("clockRunningSince")?.let { since ->
                    val base = (rawState.optional("clockElapsedSeconds")?.jsonPrimitive?.content?.let(::BigDecimal) ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
                    // Both base and interval are clamped at zero; for example elapsed 120, running
                    // since 1000.5 and a command time of 1030.5 give 120 + 30 = 150.
                    val delta = (BigDecimal(date(command.at).content) - BigDecimal(since.jsonPrimitive.content)).max(BigDecimal.ZERO)
                    setState("clockElapsedSeconds", JsonPrimitive(base + delta))
                }
            }
            val runningSince = after.clockRunningSince
            // The running mark always follows the engine result: removed when the clock stops,
            // rewritten otherwise.
            if (runningSince == null) remove("clockRunningSince") else setState("clockRunningSince", date(runningSince))
        }
        val event = buildJsonObject {
            put("id", logId); put("inning", selected.inning); put("isTop", selected.isTop)
            put("timestamp", date(command.at)); put("text", text); put("isIncomplete", false)
        }
        val scoring = buildJsonObject {
            put("id", eventId); put("logEntryID", logId); put("inning", selected.inning); put("isTop", selected.isTop)
            put("timestamp", date(command.at)); put("category", category); put("title", text)
            if (notation != null) put("notation", notation)
            put("runnerMovements", JsonArray(emptyList())); put("needsReview", false)
            // before comes from the unedited state and after from the edited one, so a finish
            // shows the change between them.
            put("beforeSituation", situation(rawState)); put("afterSituation", situation(newState))
        }
        val historyOperation = buildJsonObject {
            // The journal command is encoded from the state before and after the command, with no
            // extra entries.
            put("id", operation.uppercase()); put("command", AppleHistoryCommandCodec.encodeForJournal(command, selected, after, emptyList()))
            put("context", context(rawState)); put("timestamp", date(command.at)); put("title", text)
            put("eventIDs", JsonArray(listOf(JsonPrimitive(eventId)))); put("logIDs", JsonArray(listOf(JsonPrimitive(logId))))
            // nextAppearanceID is written only when the state has a current plate appearance.
            rawState.optional("currentPlateAppearanceID")?.let { put("nextAppearanceID", it) }
            put("inserted", false); put("edited", false); put("acceptsNewContext", false); put("errors", JsonArray(emptyList()))
        }
        // The new log entry, scoring event and journal operation are each appended at the end of
        // their arrays.
        setState("playLog", JsonArray(rawState.getValue("playLog").jsonArray + event))
        setState("scoringEvents", JsonArray(rawState.getValue("scoringEvents").jsonArray + scoring))
        setState("historyJournal", JsonObject(rawJournal + ("operations" to JsonArray(rawJournal.getValue("operations").jsonArray + historyOperation))))
        val updatedGame = JsonObject(raw + mapOf(
            "state" to newState, "revision" to JsonPrimitive(after.revision), "updatedAt" to date(command.at),
            "status" to JsonPrimitive(if (after.isFinal) 1 else 0),
        ))
        AppleStoredGameValidation.validate(updatedGame)
        // Replaying the edited game from its stored history must rebuild the same game the engine
        // produced directly.
        val replayed = AppleReplayPrototype.replay(updatedGame)
        // Elapsed seconds become floored milliseconds for comparison; for example 150.2567 gives
        // 150256; longValueExact throws if the value leaves the long range.
        val expectedElapsed = (newState.optional("clockElapsedSeconds")?.jsonPrimitive?.content?.let(::BigDecimal) ?: BigDecimal.ZERO)
            .movePointRight(3).setScale(0, RoundingMode.FLOOR).longValueExact()
        val view = AppleStateProjection.read(updatedGame, newState).view()
        // Any mismatch in score fields, final state, end time, clock or journal order throws
        // before new bytes are built.
        require(score(replayed) == score(after) && replayed.isFinal == after.isFinal && replayed.endedAt == after.endedAt &&
            view.clockElapsedMs == expectedElapsed && view.clockRunningSince == after.clockRunningSince &&
            replayed.journal.map { it.id } == after.journal.map { it.id }) { "来源生命周期写入重放不一致，原文件未修改" }
        // Only the matching game is replaced; every other game stays the element it was.
        val games = rawGames.map { if (appleUUID(it.jsonObject.getValue("id").jsonPrimitive.content) == gameUUID) updatedGame else it }
        val payloadBytes = JsonObject(inspection.snapshot + ("games" to JsonArray(games))).toString().toByteArray()
        // The outer document is reparsed from the input, and only payload and checksum change; the
        // checksum is the hash of the exact payload bytes before Base64 encoding.
        val rewritten = JsonObject(AppleWireJson.parse(bytes).jsonObject + mapOf(
            "payload" to JsonPrimitive(Base64.getEncoder().encodeToString(payloadBytes)),
            "checksum" to JsonPrimitive(hash(payloadBytes)),
        )).toString().toByteArray()
        // The result is discarded; the rewritten bytes are prepared once more only as a read-back
        // check before being returned.
        AppleSourceBackup.prepare(rewritten)
        return rewritten
    }

    /**
     * Walks any JSON value recursively, adding values under time keys as BigDecimal and any
     * 36-character string made of hex digits and dashes as a lowercase ID.
     */
    private fun appendScan(dates: MutableList<BigDecimal>, ids: MutableSet<String>, value: JsonElement) {
        when (value) {
            is JsonObject -> {
                for ((key, nested) in value) {
                    // A non-null time value must be a primitive holding a decimal number,
                    // otherwise parsing throws.
                    if (key in setOf("timestamp", "correctedAt", "reviewedAt", "updatedAt", "endedAt", "clockRunningSince", "date") && nested != JsonNull) dates.add(BigDecimal(nested.jsonPrimitive.content))
                    appendScan(dates, ids, nested)
                }
                // An object holding an operations array and a checkpoint is treated as a journal,
                // whose Base64 checkpoint is decoded, parsed and scanned too, so IDs inside it
                // count as used.
                if (value["operations"] is JsonArray && value.optional("checkpoint") != null) {
                    appendScan(dates, ids, AppleWireJson.parse(Base64.getDecoder().decode(value.getValue("checkpoint").jsonPrimitive.content)))
                }
            }
            is JsonArray -> value.forEach { appendScan(dates, ids, it) }
            is JsonPrimitive -> if (value.isString && Regex("[a-fA-F0-9-]{36}").matches(value.content)) ids.add(value.content.lowercase())
        }
    }

    /**
     * Encodes a game and keeps only the score and position fields, so two games compare by these
     * alone.
     */
    private fun score(game: Game) =
        gameJson.encodeToJsonElement(Game.serializer(), game).jsonObject.filterKeys { key ->
            key in setOf("inning", "isTop", "balls", "strikes", "outs", "homeRunsByInning", "awayRunsByInning", "homeHits", "awayHits", "homeErrors", "awayErrors", "homeBatterIndex", "awayBatterIndex", "bases", "homeOrder", "awayOrder", "homePositions", "awayPositions", "batting", "pitching", "fielding", "runnerPitcherIDs", "unearnedRunnerIDs", "appearancePitches")
        }
}
