/*
 * Appends one plain batted-ball play to a stored game inside a backup and returns the rewritten
 * backup bytes. append reads the game twice: as a model through AppleSourceBackup for MatchEngine,
 * and as raw JSON through AppleBackupEnvelope, so keys the model does not know are carried over.
 * Every new ID is derived from the operation ID and checked against the whole source, and no
 * stored timestamp in the game may be later than the play. The state is then patched, and events,
 * log lines and one journal operation are appended. The rebuilt game must validate and replay to
 * the engine's scoring state before the payload is re-encoded and checksummed.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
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

object ApplePlayAppend {
    /**
     * Any failed check throws, so the caller gets either a complete new backup or an exception.
     */
    fun append(bytes: ByteArray, gameID: String, command: Command, operationID: String): ByteArray {
        // Rebuilding the command from only kind, outcome, decisions, timingRunCounts and at, then
        // comparing for equality, rejects any command that sets another field, because that field
        // would differ from its default.
        require(command.kind == "play" && command == Command("play", outcome = command.outcome, decisions = command.decisions, timingRunCounts = command.timingRunCounts, at = command.at)) { "此击球的观察、守备或附加审计尚未支持来源写回" }
        require(command.at > 0)
        val operationUUID = appleUUID(operationID)
        // single throws unless exactly one game has this ID, so a missing or duplicated game
        // aborts.
        val source = AppleSourceBackup.prepare(bytes).games().single { it.id == appleUUID(gameID) }
        // An untouched game: this play also starts the clock and records a Play Ball event.
        val isOpeningPlay = !source.clockHasStarted && source.journal.isEmpty() && source.inning == 1 && source.isTop && source.outs == 0 &&
            source.bases.all { it == null } && source.batting.isEmpty() && source.pitching.isEmpty() &&
            source.balls == source.rules.initialBalls && source.strikes == source.rules.initialStrikes
        // A play is accepted only on a game already under way (clock running and journal not
        // empty) or in the untouched opening case; final games and games waiting on a rule
        // decision are refused.
        require(!source.incompletePrefix && !source.isFinal && source.pendingDecision == null && !source.halfEndedAwaitingDecision && (isOpeningPlay || source.clockRunningSince != null && source.journal.isNotEmpty())) { "此来源比赛暂不能写入击球" }

        val inspection = AppleBackupEnvelope.inspect(bytes)
        // The raw stored game is kept next to the model because the rewrite starts from its JSON
        // rather than from the model.
        val storedGame = inspection.snapshot.getValue("games").jsonArray.map { it.jsonObject }.single { appleUUID(it.getValue("id").jsonPrimitive.content) == source.id }
        val state = storedGame.getValue("state").jsonObject
        val operationHistory = state.getValue("historyJournal").jsonObject
        val timestamp = AppleLifecycleAppend.date(command.at)
        // IDs reserved for this operation: the operation itself, eventN and logN for N from 0 to 2
        // on the opening play or 0 to 1 otherwise, and the next appearance. Both slots are
        // reserved even when no half-end event is written, and all are lowercased for
        // case-insensitive comparison.
        val eventIDs = (listOf(operationUUID) + (0..(if (isOpeningPlay) 2 else 1)).flatMap { listOf(AppleLifecycleAppend.stable(operationUUID, "event$it").lowercase(), AppleLifecycleAppend.stable(operationUUID, "log$it").lowercase()) } + AppleLifecycleAppend.stable(operationUUID, "nextAppearance").lowercase()).toSet()
        // Opening gives 1 + 3×2 + 1 = 8, otherwise 1 + 2×2 + 1 = 6; a smaller set means two
        // derived IDs coincide.
        require(eventIDs.size == (if (isOpeningPlay) 8 else 6))
        // The first pass checks the whole snapshot for reused IDs only; the second pass, over this
        // game, also checks timestamps.
        checkNewIDsAndTimestamps(eventIDs, timestamp, inspection.snapshot)
        checkNewIDsAndTimestamps(eventIDs, timestamp, storedGame, requireApplTimestamps = true)

        // The JSON written below is built to match this engine result, and the replay check at the
        // end enforces that.
        val next = MatchEngine.apply(source, command, operationUUID)
        require(!next.isFinal && next.pendingDecision == null && !next.halfEndedAwaitingDecision) { "此击球需要规则或终场确认，尚未支持来源写回" }
        // A change of inning or side means this play ended the half-inning.
        val halfEnded = source.inning != next.inning || source.isTop != next.isTop
        val decisions = next.entries.last().decisions
        val outcome = requireNotNull(command.outcome)
        // Runs added by the play are the rise in combined runs; for example 3–2 becoming 5–2 gives
        // 2.
        val expectedScores = (next.homeRuns + next.awayRuns) - (source.homeRuns + source.awayRuns)
        // With 2 runs, the first two decisions reaching home (destination 4) are credited; any
        // later runner reaching home is labelled as not scoring, and the require fails if fewer
        // decisions reach home than runs were added.
        val explicitScorers = if (expectedScores == 0) emptyList() else decisions.filter { it.destination == 4 }.take(expectedScores).map { it.playerID }
        require(explicitScorers.size == expectedScores)

        // Player JSON looked up by normalized ID, used both for names in the text and for the
        // runner objects written to baseRunners.
        val playersJson = state.getValue("homeTeam").jsonObject.getValue("players").jsonArray + state.getValue("awayTeam").jsonObject.getValue("players").jsonArray
        val players = playersJson.associate { appleUUID(it.jsonObject.getValue("id").jsonPrimitive.content) to it.jsonObject }.toMutableMap()
        // baseRunners is a flat array of base number and player object pairs; those runner objects
        // replace the roster copies.
        state.getValue("baseRunners").jsonArray.chunked(2).forEach {
            players[appleUUID(it[1].jsonObject.getValue("id").jsonPrimitive.content)] = it[1].jsonObject
        }

        var newState = state
        // Only the opening play starts the clock: running since the play, zero elapsed, display
        // mode "remaining" for timed rules and "elapsed" otherwise.
        if (isOpeningPlay) {
            newState = setState(newState, "clockRunningSince", timestamp)
            newState = setState(newState, "clockElapsedSeconds", JsonPrimitive(0))
            newState = setState(newState, "clockDisplayMode", JsonPrimitive(if (source.rules.timed) "remaining" else "elapsed"))
        }
        listOf(
            "inning" to next.inning,
            "balls" to next.balls,
            "strikes" to next.strikes,
            "outs" to next.outs,
            "homeBatterIndex" to next.homeBatterIndex,
            "awayBatterIndex" to next.awayBatterIndex,
            "homeHits" to next.homeHits,
            "awayHits" to next.awayHits,
            "homeErrors" to next.homeErrors,
            "awayErrors" to next.awayErrors,
            "plateAppearancePitchCount" to next.appearancePitches,
        ).forEach { (k, v) -> newState = setState(newState, k, JsonPrimitive(v)) }
        newState = setState(newState, "isTop", JsonPrimitive(next.isTop))
        listOf("homeRunsByInning" to next.homeRunsByInning, "awayRunsByInning" to next.awayRunsByInning).forEach { (k, v) -> newState = setState(newState, k, gameJson.encodeToJsonElement(v)) }
        // Each stored array is a flat list of ID and stats pairs. The rewritten list holds only
        // players in the engine map, sorted by ID, and each object merges the old stored keys with
        // the engine's, the engine's value winning on a clash.
        listOf("batting" to next.batting.mapValues { gameJson.encodeToJsonElement(it.value).jsonObject }, "pitching" to next.pitching.mapValues { gameJson.encodeToJsonElement(it.value).jsonObject }, "fielding" to next.fielding.mapValues { gameJson.encodeToJsonElement(it.value).jsonObject }).forEach { (k, v) ->
            val old = state.getValue(k).jsonArray.chunked(2).associate { appleUUID(it[0].jsonPrimitive.content) to it[1].jsonObject }
            newState = setState(newState, k, buildJsonArray { v.toSortedMap().forEach { (id, value) -> add(id.uppercase()); add(JsonObject((old[id] ?: emptyMap()) + value)) } })
        }
        // Runners are written as base number then player object; list index 0 becomes base 1 and
        // empty bases are skipped.
        newState = setState(newState, "baseRunners", buildJsonArray { next.bases.forEachIndexed { base, id -> id?.let { add(base + 1); add(players.getValue(it)) } } })
        newState = setState(newState, "automaticRunnerIDs", ids(next.automaticRunnerIDs))
        newState = remove(newState, "walkResponsiblePitcherID", "strikeoutResponsibleBatterID")
        // slowPitch resets extraFoulUsed to false for the new plate appearance; other modes drop
        // the key.
        newState = if (next.rules.mode == GameMode.slowPitch) setState(newState, "extraFoulUsed", JsonPrimitive(false)) else remove(newState, "extraFoulUsed")
        // After a half change the runner responsibility and unearned lists are removed; otherwise
        // they are rewritten sorted and uppercased, responsibility as runner and pitcher pairs.
        newState = if (halfEnded) remove(newState, "runnerPitcherIDs", "unearnedRunnerIDs") else {
            setState(newState, "runnerPitcherIDs", JsonArray(next.runnerPitcherIDs.toSortedMap().flatMap { listOf(JsonPrimitive(it.key.uppercase()), JsonPrimitive(it.value.uppercase())) }))
                .let { setState(it, "unearnedRunnerIDs", ids(next.unearnedRunnerIDs.sorted())) }
        }
        val currentID = state.getValue("currentPlateAppearanceID")
        val nextAppearanceID = JsonPrimitive(AppleLifecycleAppend.stable(operationUUID, "nextAppearance"))
        val appearances = buildJsonArray {
            // The current appearance is matched ignoring case and marked completed and not
            // interrupted; every other appearance is copied unchanged.
            state.getValue("plateAppearances").jsonArray.forEach { appearance ->
                add(if (appearance.jsonObject.getValue("id").jsonPrimitive.content.equals(currentID.jsonPrimitive.content, ignoreCase = true)) JsonObject(appearance.jsonObject + mapOf("completed" to JsonPrimitive(true), "interrupted" to JsonPrimitive(false))) else appearance)
            }
            // A new open appearance for the engine's next batter is appended and becomes current.
            add(JsonObject(linkedMapOf("id" to nextAppearanceID, "inning" to JsonPrimitive(next.inning), "isTop" to JsonPrimitive(next.isTop), "batterIDs" to ids(listOf(next.batter.id)), "completed" to JsonPrimitive(false), "interrupted" to JsonPrimitive(false))))
        }
        newState = setState(newState, "plateAppearances", appearances)
        newState = setState(newState, "currentPlateAppearanceID", nextAppearanceID)

        // Situation right after the play, before a half-inning change takes effect.
        var effectiveState = JsonObject(state + mapOf("homeRunsByInning" to newState.getValue("homeRunsByInning"), "awayRunsByInning" to newState.getValue("awayRunsByInning")))
        // Pitcher responsible for each runner right after the play: existing assignments stay,
        // runners on base without one default to the current pitcher.
        val effectiveRunners = source.runnerPitcherIDs.toMutableMap()
        source.bases.filterNotNull().forEach { effectiveRunners.putIfAbsent(it, source.pitcher.id) }
        // The batter is always charged to the current pitcher, replacing any earlier entry.
        effectiveRunners[source.batter.id] = source.pitcher.id
        // On a fielder's choice the batter inherits the responsible pitcher of the first runner
        // put out from a base (origin above 0, destination -1).
        if (outcome == Outcome.fieldersChoice) {
            decisions.firstOrNull { it.origin > 0 && it.destination == -1 }?.let { dismissed ->
                effectiveRunners[dismissed.playerID]?.let { effectiveRunners[source.batter.id] = it }
            }
        }
        // Unearned runners start from the source set plus automatic runners; the batter joins on
        // an error, or on a fielder's choice that retired an unearned runner.
        val unearned = source.unearnedRunnerIDs.toMutableSet()
        unearned.addAll(source.automaticRunnerIDs)
        newState = remove(newState, source.batter.id)
        if (outcome == Outcome.error) unearned.add(source.batter.id)
        if (outcome == Outcome.fieldersChoice && decisions.any { it.origin > 0 && it.destination == -1 && it.playerID in unearned }) unearned.add(source.batter.id)
        // Bases right after the play, rebuilt from the decisions rather than taken from the
        // engine, so they hold even when the third out switches sides.
        val effectiveBases = mutableListOf<String?>(null, null, null)
        decisions.forEach { decision ->
            val base = if (decision.destination == 0) decision.origin else decision.destination
            if (base in 1..3) effectiveBases[base - 1] = decision.playerID
        }
        effectiveState = JsonObject(effectiveState + mapOf(
            "baseRunners" to buildJsonArray { effectiveBases.forEachIndexed { index, id -> id?.let { add(index + 1); add(players.getValue(it)) } } },
            "runnerPitcherIDs" to JsonArray(effectiveRunners.toSortedMap().flatMap { listOf(JsonPrimitive(it.key.uppercase()), JsonPrimitive(it.value.uppercase())) }),
            "unearnedRunnerIDs" to ids(unearned.sorted()),
        ))

        // Labels for destinations -1 to 4; getValue throws for any other destination.
        val basePrefix = mapOf(-1 to "出局", 0 to "停留", 1 to "到一垒", 2 to "到二垒", 3 to "到三垒", 4 to "得分")
        // Only moving players appear in the text; staying runners are left out.
        val movements = decisions.filter { it.destination != 0 }
        val movementText = movements.joinToString("，") { move ->
            val player = players.getValue(move.playerID)
            // Falls back to the English name when the Chinese name is blank.
            val name = player.getValue("chineseName").jsonPrimitive.content.ifBlank { player.getValue("englishName").jsonPrimitive.content }
            val destination = if (move.destination == 4 && move.playerID !in explicitScorers) "回本垒（不计分）" else basePrefix.getValue(move.destination)
            "$name$destination"
        }
        val play = "${source.batter.name}：${outcome.title}" + if (movementText.isEmpty()) "" else "；$movementText"
        // These outcomes mark the play event as needing review and its log line as incomplete.
        val needsReview = outcome in setOf(Outcome.other, Outcome.pendingOut, Outcome.pending)
        val playEvent = buildJsonObject {
            // The play event takes slot 1 after the opening clock event and slot 0 otherwise,
            // matching the reserved IDs.
            put("id", AppleLifecycleAppend.stable(operationUUID, "event${if (isOpeningPlay) 1 else 0}"))
            put("logEntryID", AppleLifecycleAppend.stable(operationUUID, "log${if (isOpeningPlay) 1 else 0}"))
            put("inning", source.inning); put("isTop", JsonPrimitive(source.isTop)); put("timestamp", timestamp); put("category", "battedBall")
            put("title", play); put("notation", outcome.notation); put("primaryPlayerID", JsonPrimitive(source.batter.id.uppercase()))
            // coachPitch games record no pitcher as secondary player.
            if (source.rules.mode != GameMode.coachPitch) put("secondaryPlayerID", JsonPrimitive(source.pitcher.id.uppercase()))
            put("plateAppearanceBatterID", JsonPrimitive(source.batter.id.uppercase())); put("plateAppearanceID", currentID)
            // automaticRunnerRuns counts automatic runners among the first remainingRuns decisions
            // reaching home. When the half ended, afterSituation uses the pre-change effective
            // state so that the separate half-end event carries the switch.
            put("effectiveScorerIDs", ids(explicitScorers)); put("runnerMovements", buildJsonArray { decisions.forEach { add(buildJsonObject { put("playerID", JsonPrimitive(it.playerID.uppercase())); put("origin", JsonPrimitive(if (it.origin == 0) "打者" else listOf("", "一垒跑者", "二垒跑者", "三垒跑者")[it.origin])); put("destination", JsonPrimitive(if (it.destination == 4 && it.playerID !in explicitScorers) "回本垒（不计分）" else basePrefix.getValue(it.destination))) }) } }); put("needsReview", JsonPrimitive(needsReview)); put("resolvedOutcome", JsonPrimitive(outcome.title)); put("automaticRunnerRuns", JsonPrimitive(decisions.filter { it.destination == 4 }.take(source.remainingRuns).count { it.playerID in source.automaticRunnerIDs })); put("beforeSituation", AppleLifecycleAppend.situation(state)); put("afterSituation", AppleLifecycleAppend.situation(if (halfEnded) effectiveState else newState))
        }
        // Events in order: optional clock start, the play, optional half end; the operation lists
        // their IDs in this same order.
        val events = buildList<JsonObject> {
            if (isOpeningPlay) add(buildJsonObject {
                put("id", AppleLifecycleAppend.stable(operationUUID, "event0")); put("logEntryID", AppleLifecycleAppend.stable(operationUUID, "log0"))
                put("inning", source.inning); put("isTop", JsonPrimitive(source.isTop)); put("timestamp", timestamp); put("category", "clock")
                put("title", "Play Ball，比赛计时开始"); put("notation", "PLAY"); put("runnerMovements", JsonArray(emptyList()))
                put("needsReview", JsonPrimitive(false)); put("beforeSituation", AppleLifecycleAppend.situation(state)); put("afterSituation", AppleLifecycleAppend.situation(state))
            })
            add(playEvent)
            // The half-end event runs from effectiveState (runners still on base) to newState (new
            // half).
            if (halfEnded) add(buildJsonObject {
                put("id", AppleLifecycleAppend.stable(operationUUID, "event${if (isOpeningPlay) 2 else 1}")); put("logEntryID", AppleLifecycleAppend.stable(operationUUID, "log${if (isOpeningPlay) 2 else 1}"))
                put("inning", source.inning); put("isTop", JsonPrimitive(source.isTop)); put("timestamp", timestamp); put("category", "game")
                put("title", "三出局，攻守交换，本半局结束（实际 3 出局）"); put("notation", "HALF-END"); put("runnerMovements", JsonArray(emptyList()))
                put("needsReview", JsonPrimitive(false)); put("beforeSituation", AppleLifecycleAppend.situation(effectiveState)); put("afterSituation", AppleLifecycleAppend.situation(newState))
            })
        }
        val logs = buildList<JsonObject> {
            // isIncomplete can be true only on the play's own log line, and only when needsReview.
            fun log(index: Int, text: String) = buildJsonObject { put("id", AppleLifecycleAppend.stable(operationUUID, "log$index")); put("inning", source.inning); put("isTop", JsonPrimitive(source.isTop)); put("timestamp", timestamp); put("text", JsonPrimitive(text)); put("isIncomplete", JsonPrimitive(if (index != if (isOpeningPlay) 1 else 0) false else needsReview)) }
            if (isOpeningPlay) add(log(0, "Play Ball，比赛计时开始")); add(log(if (isOpeningPlay) 1 else 0, play)); if (halfEnded) add(log(if (isOpeningPlay) 2 else 1, "三出局，攻守交换，本半局结束（实际 3 出局）"))
        }
        // The journal operation ties together the encoded command, the pre-play context and the
        // new event, log and appearance IDs; its title is the half-end text when the half ended.
        val operation = buildJsonObject {
            put("id", JsonPrimitive(operationUUID.uppercase())); put("command", AppleHistoryCommandCodec.encodeForJournal(command, source, next, decisions)); put("context", AppleLifecycleAppend.context(state))
            put("timestamp", timestamp); put("title", JsonPrimitive(if (halfEnded) "三出局，攻守交换，本半局结束（实际 3 出局）" else play))
            put("eventIDs", JsonArray(events.map { it.getValue("id") })); put("logIDs", JsonArray(logs.map { it.getValue("id") }))
            put("nextAppearanceID", nextAppearanceID); put("inserted", JsonPrimitive(false)); put("edited", JsonPrimitive(false)); put("acceptsNewContext", JsonPrimitive(false)); put("errors", JsonArray(emptyList()))
        }
        newState = setState(newState, "playLog", JsonArray(state.getValue("playLog").jsonArray + logs))
        newState = setState(newState, "scoringEvents", JsonArray(state.getValue("scoringEvents").jsonArray + events))
        newState = setState(newState, "historyJournal", JsonObject(operationHistory + mapOf("operations" to JsonArray(operationHistory.getValue("operations").jsonArray + operation))))
        // revision comes from the engine; startedAt is set only on the opening play.
        val newGame = JsonObject(storedGame + mapOf("state" to newState, "updatedAt" to timestamp, "revision" to JsonPrimitive(next.revision), "openingPitchRecorded" to JsonPrimitive(true)) + if (isOpeningPlay) mapOf("startedAt" to timestamp) else emptyMap())
        AppleStoredGameValidation.validate(newGame)
        // The rewritten game must replay to the same scoring state as the engine result.
        val reconstructed = AppleReplayPrototype.replay(newGame)
        // Only these scoring fields are compared; other fields of the two encodings are not
        // checked.
        val importantFields = setOf("inning", "isTop", "balls", "strikes", "outs", "bases", "homeBatterIndex", "awayBatterIndex", "homeRunsByInning", "awayRunsByInning", "homeHits", "awayHits", "homeErrors", "awayErrors", "batting", "pitching", "fielding", "runnerPitcherIDs", "unearnedRunnerIDs", "automaticRunnerIDs", "appearancePitches")
        val reconstructedGameJson = gameJson.encodeToJsonElement(reconstructed).jsonObject.filterKeys { it in importantFields }
        val expectedGameJson = gameJson.encodeToJsonElement(next).jsonObject.filterKeys { it in importantFields }
        require(reconstructedGameJson == expectedGameJson) { "击球图与记分重放不一致，未生成不完整来源文件" }
        // Only the matching game is replaced; other games and top-level snapshot keys stay as
        // stored.
        val rewrittenSnapshot = inspection.snapshot + ("games" to JsonArray(inspection.snapshot.getValue("games").jsonArray.map { if (appleUUID(it.jsonObject.getValue("id").jsonPrimitive.content) == source.id) newGame else it }))
        val rewrittenPayload = JsonObject(rewrittenSnapshot).toString().toByteArray()
        // The outer envelope keeps its other keys; payload becomes the base64 of the new snapshot
        // JSON and checksum is recomputed over those same bytes.
        val output = JsonObject(AppleWireJson.parse(bytes).jsonObject + mapOf("payload" to JsonPrimitive(Base64.getEncoder().encodeToString(rewrittenPayload)), "checksum" to JsonPrimitive(AppleLifecycleAppend.hash(rewrittenPayload)))).toString().toByteArray()
        // The output goes through the same prepare step as the input before it is returned.
        AppleSourceBackup.prepare(output)
        return output
    }

    // Rejects new IDs already present in the source, and (optionally) source timestamps later than the play.
    private fun checkNewIDsAndTimestamps(ids: Set<String>, timestamp: JsonPrimitive, value: JsonElement, requireApplTimestamps: Boolean = false) {
        // Walks the JSON tree depth first.
        when (value) {
            is JsonObject -> {
                value.forEach { (key, child) ->
                    if (requireApplTimestamps && key in setOf("timestamp", "correctedAt", "reviewedAt", "updatedAt", "endedAt", "clockRunningSince", "date") && child != JsonNull) {
                        // Timestamps are compared numerically as decimals; an equal value passes.
                        require(BigDecimal(timestamp.content) >= BigDecimal(child.jsonPrimitive.content)) { "击球时间早于来源记录" }
                    }
                    checkNewIDsAndTimestamps(ids, timestamp, child, requireApplTimestamps)
                }
                // A journal object holding operations and a non-null checkpoint also has its
                // base64 checkpoint decoded and scanned, so IDs and timestamps inside it are
                // checked too.
                if (value["operations"] is JsonArray && value.optional("checkpoint") != null) checkNewIDsAndTimestamps(ids, timestamp, AppleWireJson.parse(Base64.getDecoder().decode(value.getValue("checkpoint").jsonPrimitive.content)), requireApplTimestamps)
            }
            is JsonArray -> value.forEach { checkNewIDsAndTimestamps(ids, timestamp, it, requireApplTimestamps) }
            is JsonPrimitive -> if (value.isString) require(value.content.lowercase() !in ids) { "击球编号与来源历史重复" }
        }
    }

    /**
     * Treats an explicit JSON null like a missing key.
     */
    private fun JsonObject.optional(key: String): JsonElement? = this[key]?.takeIf { it != JsonNull }
    /**
     * Returns a new object; the input object is left as it was.
     */
    private fun setState(state: JsonObject, key: String, value: JsonElement): JsonObject = JsonObject(state + (key to value))
    private fun remove(state: JsonObject, vararg keys: String): JsonObject = JsonObject(state - keys.toSet())
    /**
     * IDs are stored uppercase, so every written ID list goes through here.
     */
    private fun ids(values: Iterable<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it.uppercase()) })
}
