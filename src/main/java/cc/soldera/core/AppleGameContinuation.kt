/*
 * Continues one game inside an iOS source backup, one pitch at a time, by editing that game's
 * stored JSON rather than exporting it again. create copies the bytes and previews the game once.
 * appendPitch decodes the game, runs the pitch through MatchEngine, and writes the resulting
 * counters, stat lines, runners, plate appearances, events, log lines and a journal operation into
 * the stored state. The rewritten game is then validated and replayed, and its scoring fields must
 * match the engine's result. Only then is a new payload and checksum put into the envelope and
 * wrapped in a fresh instance; the receiver's bytes are never changed.
 */
package cc.soldera.core

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 在来源备份中逐球续记一场比赛：每一球都无损写回 iOS 文件，重放核对一致后才换成新的续记。 */
class AppleGameContinuation private constructor(private val bytes: ByteArray, private val gameID: String) {
    /**
     * Decodes the whole backup on every call; single throws when the id is missing or appears more
     * than once.
     */
    fun preview(): Game = AppleSourceBackup.prepare(bytes).games().single { it.id == gameID }

    /**
     * A copy, so callers cannot alter the bytes this instance was checked against.
     */
    fun exportBackup(): ByteArray = bytes.copyOf()

    /**
     * Returns a new continuation and leaves this one untouched, so a failed require means the
     * earlier bytes are still the latest good state.
     */
    fun appendPitch(action: PitchAction, operationID: String, atMillis: Long): AppleGameContinuation {
        require(atMillis > 0)
        // Every generated event, log and appearance id below is derived from this value plus a
        // fixed label such as "event0".
        val operation = appleUUID(operationID)
        val source = preview()
        // The opening pitch carries the Play Ball event and is written by the full exporter.
        require(!source.incompletePrefix && !source.isFinal && source.pendingDecision == null && !source.halfEndedAwaitingDecision && source.journal.isNotEmpty()) { "此来源比赛暂不能写入投球" }
        // Equal times are allowed, so two pitches may share a timestamp, but time may not go
        // backwards.
        require(atMillis >= source.updatedAt) { "投球时间早于来源记录，原文件未修改" }
        val inspection = AppleBackupEnvelope.inspect(bytes)
        val games = inspection.snapshot.getValue("games").jsonArray
        // Stored ids pass through appleUUID before comparing, the same step create applies to
        // gameID.
        val stored = games.map { it.jsonObject }.single { appleUUID(it.getValue("id").jsonPrimitive.content) == gameID }
        val state = stored.getValue("state").jsonObject
        val command = Command("pitch", pitch = action, at = atMillis)
        // next is the engine's expected outcome; the JSON written below must replay to it.
        val next = MatchEngine.apply(source, command, operation)
        require(!next.isFinal && next.pendingDecision == null && !next.halfEndedAwaitingDecision) { "此投球需要规则或终场确认，尚未支持来源写回" }
        // The engine's entry for this pitch, which supplies the text, notation, players and runner
        // decisions.
        val entry = next.entries.last()
        val timestamp = AppleLifecycleAppend.date(atMillis)
        // For example, a third out in the top of the 5th moves next to the bottom of the 5th, so
        // isTop differs and this is true.
        val halfEnded = source.inning != next.inning || source.isTop != next.isTop
        // A walk or strikeout closes the plate appearance and opens the next batter's one.
        val appearanceEnded = halfEnded || source.batterIndex != next.batterIndex
        // Runner objects on base replace the roster copies, as in ApplePlayAppend.
        val players = (listOf("homeTeam", "awayTeam").flatMap { state.getValue(it).jsonObject.getValue("players").jsonArray } +
            state.getValue("baseRunners").jsonArray.chunked(2).map { it[1] })
            .associateBy { appleUUID(it.jsonObject.getValue("id").jsonPrimitive.content) }
        // Upper-cases each id into a JSON array, the form the stored state uses.
        fun ids(values: Iterable<String>) = JsonArray(values.map { JsonPrimitive(it.uppercase()) })
        // Stats are flat [ID, line] arrays; new values are merged over the old objects so unknown keys survive.
        fun lines(key: String, values: Map<String, JsonElement>): JsonArray {
            // The stored array alternates id and line, so chunked(2) pairs them; a missing old
            // line merges over an empty map.
            val old = state.getValue(key).jsonArray.chunked(2).associate { appleUUID(it[0].jsonPrimitive.content) to it[1].jsonObject }
            // The right-hand map wins, so {"hits":1,"x":0} merged with {"hits":2} gives
            // {"hits":2,"x":0}; sorting by id keeps the output order fixed.
            return buildJsonArray { values.toSortedMap().forEach { (id, value) -> add(id.uppercase()); add(JsonObject((old[id] ?: emptyMap()) + value.jsonObject)) } }
        }
        val currentID = state.getValue("currentPlateAppearanceID")
        // A new appearance id is made only when the appearance ended; otherwise the current one is
        // carried forward.
        val nextAppearanceID = if (appearanceEnded) JsonPrimitive(AppleLifecycleAppend.stable(operation, "nextAppearance")) else currentID
        // baseRunners is written as flat [base, runner] pairs with 1-based bases, so a runner in
        // slot 1 of next.bases is written as 2; runnerPitcherIDs is flat [runner, pitcher] pairs
        // sorted by runner id.
        val changes = mutableMapOf<String, JsonElement>(
            "inning" to JsonPrimitive(next.inning), "isTop" to JsonPrimitive(next.isTop),
            "balls" to JsonPrimitive(next.balls), "strikes" to JsonPrimitive(next.strikes), "outs" to JsonPrimitive(next.outs),
            "homeBatterIndex" to JsonPrimitive(next.homeBatterIndex), "awayBatterIndex" to JsonPrimitive(next.awayBatterIndex),
            "homeHits" to JsonPrimitive(next.homeHits), "awayHits" to JsonPrimitive(next.awayHits),
            "homeErrors" to JsonPrimitive(next.homeErrors), "awayErrors" to JsonPrimitive(next.awayErrors),
            "plateAppearancePitchCount" to JsonPrimitive(next.appearancePitches), "extraFoulUsed" to JsonPrimitive(next.extraFoulUsed),
            "homeRunsByInning" to gameJson.encodeToJsonElement(next.homeRunsByInning), "awayRunsByInning" to gameJson.encodeToJsonElement(next.awayRunsByInning),
            "batting" to lines("batting", next.batting.mapValues { gameJson.encodeToJsonElement(BattingLine.serializer(), it.value) }),
            "pitching" to lines("pitching", next.pitching.mapValues { gameJson.encodeToJsonElement(PitchingLine.serializer(), it.value) }),
            "fielding" to lines("fielding", next.fielding.mapValues { gameJson.encodeToJsonElement(FieldingLine.serializer(), it.value) }),
            "baseRunners" to buildJsonArray { next.bases.forEachIndexed { base, id -> id?.let { add(base + 1); add(players.getValue(it)) } } },
            "runnerPitcherIDs" to JsonArray(next.runnerPitcherIDs.toSortedMap().flatMap { listOf(JsonPrimitive(it.key.uppercase()), JsonPrimitive(it.value.uppercase())) }),
            "unearnedRunnerIDs" to ids(next.unearnedRunnerIDs.sorted()), "automaticRunnerIDs" to ids(next.automaticRunnerIDs.sorted()),
        )
        // The finished appearance is marked completed by a case-insensitive id match, and an open
        // one is appended for next.batter in next's inning and half.
        if (appearanceEnded) {
            changes["plateAppearances"] = buildJsonArray {
                state.getValue("plateAppearances").jsonArray.forEach { appearance ->
                    add(if (appearance.jsonObject.getValue("id").jsonPrimitive.content.equals(currentID.jsonPrimitive.content, ignoreCase = true)) JsonObject(appearance.jsonObject + mapOf("completed" to JsonPrimitive(true), "interrupted" to JsonPrimitive(false))) else appearance)
                }
                add(JsonObject(linkedMapOf("id" to nextAppearanceID, "inning" to JsonPrimitive(next.inning), "isTop" to JsonPrimitive(next.isTop), "batterIDs" to ids(listOf(next.batter.id)), "completed" to JsonPrimitive(false), "interrupted" to JsonPrimitive(false))))
            }
            changes["currentPlateAppearanceID"] = nextAppearanceID
        }
        // These two keys are dropped from the state and are not written back by this method.
        val newState = JsonObject(state - setOf("walkResponsiblePitcherID", "strikeoutResponsibleBatterID") + changes)
        // The half-end event starts from the situation right after the pitch, before the sides change.
        val effectiveState = JsonObject(state + mapOf("homeRunsByInning" to newState.getValue("homeRunsByInning"), "awayRunsByInning" to newState.getValue("awayRunsByInning")))
        // Indexed by the decision's origin 0 to 3; any other origin throws here.
        val origins = listOf("打者", "一垒跑者", "二垒跑者", "三垒跑者")
        // getValue throws for a destination outside -1 to 4, so the append fails before anything
        // is written.
        val destinations = mapOf(-1 to "出局", 0 to "停留", 1 to "到一垒", 2 to "到二垒", 3 to "到三垒", 4 to "得分")
        val halfEnd = "三出局，攻守交换，本半局结束（实际 3 出局）"
        // Inning and isTop come from source, so a half-end event is filed under the half that just
        // closed.
        fun event(index: Int, category: String, title: String, notation: String, before: JsonObject, after: JsonObject, pitch: Boolean) = buildJsonObject {
            put("id", AppleLifecycleAppend.stable(operation, "event$index")); put("logEntryID", AppleLifecycleAppend.stable(operation, "log$index"))
            put("inning", source.inning); put("isTop", source.isTop); put("timestamp", timestamp); put("category", category)
            put("title", title); put("notation", notation)
            if (pitch) {
                // For pitches the pitcher is primary and the batter secondary, as in AppleExportPrototype.
                entry.pitcherID?.let { put("primaryPlayerID", it.uppercase()) }
                entry.batterID?.let { put("secondaryPlayerID", it.uppercase()); put("plateAppearanceBatterID", it.uppercase()) }
                // currentID is the appearance the pitch belonged to, even when it has just been
                // closed.
                put("plateAppearanceID", currentID)
            }
            put("runnerMovements", buildJsonArray {
                if (pitch) entry.decisions.forEach { add(buildJsonObject { put("playerID", it.playerID.uppercase()); put("origin", origins[it.origin]); put("destination", destinations.getValue(it.destination)) }) }
            })
            put("needsReview", false)
            put("beforeSituation", AppleLifecycleAppend.situation(before)); put("afterSituation", AppleLifecycleAppend.situation(after))
        }
        // The pitch event ends at effectiveState when the half ends, and the half-end event then
        // carries the state from there to newState.
        val events = listOfNotNull(
            event(0, "pitch", entry.text, entry.notation, state, if (halfEnded) effectiveState else newState, true),
            if (halfEnded) event(1, "game", halfEnd, "HALF-END", effectiveState, newState, false) else null,
        )
        // One log line per event, reusing the event's logEntryID and using its title as text.
        val logs = events.map { buildJsonObject { put("id", it.getValue("logEntryID")); put("inning", source.inning); put("isTop", source.isTop); put("timestamp", timestamp); put("text", it.getValue("title")); put("isIncomplete", false) } }
        val journal = state.getValue("historyJournal").jsonObject
        val historyOperation = buildJsonObject {
            // The journal command is built from both the before and after games and the runner
            // decisions.
            put("id", operation.uppercase()); put("command", AppleHistoryCommandCodec.encodeForJournal(command, source, next, entry.decisions))
            // The context is taken from the state before the pitch.
            put("context", AppleLifecycleAppend.context(state)); put("timestamp", timestamp); put("title", if (halfEnded) halfEnd else entry.text)
            put("eventIDs", JsonArray(events.map { it.getValue("id") })); put("logIDs", JsonArray(logs.map { it.getValue("id") }))
            put("nextAppearanceID", nextAppearanceID); put("inserted", false); put("edited", false); put("acceptsNewContext", false); put("errors", JsonArray(emptyList()))
        }
        // playLog, scoringEvents and the journal operations are appended to, never replaced.
        val newGame = JsonObject(stored + mapOf(
            "state" to JsonObject(newState + mapOf(
                "playLog" to JsonArray(state.getValue("playLog").jsonArray + logs),
                "scoringEvents" to JsonArray(state.getValue("scoringEvents").jsonArray + events),
                "historyJournal" to JsonObject(journal + ("operations" to JsonArray(journal.getValue("operations").jsonArray + historyOperation))),
            )),
            "updatedAt" to timestamp, "revision" to JsonPrimitive(next.revision), "openingPitchRecorded" to JsonPrimitive(true),
        ))
        AppleStoredGameValidation.validate(newGame)
        // The rewritten game must replay to the engine's result; otherwise nothing is returned.
        val fields = setOf("inning", "isTop", "balls", "strikes", "outs", "bases", "homeBatterIndex", "awayBatterIndex", "homeRunsByInning", "awayRunsByInning", "homeHits", "awayHits", "homeErrors", "awayErrors", "batting", "pitching", "fielding", "runnerPitcherIDs", "unearnedRunnerIDs", "automaticRunnerIDs", "appearancePitches")
        fun scoring(game: Game) = gameJson.encodeToJsonElement(Game.serializer(), game).jsonObject.filterKeys { it in fields }
        require(scoring(AppleReplayPrototype.replay(newGame)) == scoring(next)) { "投球图与记分重放不一致，未生成不完整来源文件" }
        // Identity (===) replaces exactly the matched stored object and leaves every other game as
        // it was.
        val payload = JsonObject(inspection.snapshot + ("games" to JsonArray(games.map { if (it.jsonObject === stored) newGame else it }))).toString().toByteArray()
        // Other envelope fields are kept; the checksum is taken from the same payload bytes.
        val output = JsonObject(AppleWireJson.parse(bytes).jsonObject + mapOf(
            "payload" to JsonPrimitive(Base64.getEncoder().encodeToString(payload)),
            "checksum" to JsonPrimitive(AppleLifecycleAppend.hash(payload)),
        )).toString().toByteArray()
        // create copies and previews the output again, so a payload that no longer decodes throws
        // here.
        return create(output, gameID)
    }

    companion object {
        fun create(bytes: ByteArray, gameID: String): AppleGameContinuation {
            // A gameID that is not found, or appears more than once, makes the preview in the next
            // line throw, so no instance exists without a decodable game.
            val id = appleUUID(gameID)
            // Copied so later changes to the caller's array cannot alter the validated bytes.
            return AppleGameContinuation(bytes.copyOf(), id).also { it.preview() }
        }
    }
}
