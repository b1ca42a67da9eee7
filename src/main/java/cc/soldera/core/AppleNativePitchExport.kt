/*
 * Turns a finished or in-progress `Game` into backup bytes in the Apple wire format, and refuses
 * any game whose history carries audits, undo branches or unsupported flags.
 * `encodeStandardHistory` replays the leading run of pitch commands and builds a seed backup from
 * it. The seed comes from `encode` when there are pitches, or from `openingPlaySeed` when a play
 * comes first. Each remaining command is then appended through `AppleSourceBackup`. `encode`
 * covers pitch-only journals: it builds the first pitch with `openingBackup` and extends it
 * through `AppleGameContinuation`. Every path checks the rebuilt game against the original before
 * returning bytes.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object AppleNativePitchExport {
    /**
     * Accepts journals that mix pitches with other commands. It needs a fully applied, linear,
     * unaudited history with at least one operation, and it throws `IllegalArgumentException` when
     * any check fails.
     */
    fun encodeStandardHistory(game: Game): ByteArray {
        // This check has no message, so a failure here gives only the default require text.
        require(game.appleSourceID == null && game.historySourceID == null && !game.practice && !game.isScheduled && !game.incompletePrefix)
        require(
            game.historyRevisions.isEmpty() &&
                game.correctionRevisions.isEmpty() &&
                game.dateRevisions.isEmpty()
        ) { "完整审计导出尚未覆盖此比赛" }
        // Requiring revision to equal cursor means each journal operation raised the revision
        // exactly once; for example, five operations need revision 5 and five entries.
        require(
            game.cursor == game.journal.size &&
                game.entries.size == game.cursor &&
                game.cursor > 0 &&
                game.revision == game.cursor.toLong()
        ) { "撤销分支或历史不完整" }
        require(
            game.journal.all {
                !it.inserted && !it.edited && !it.acceptContext &&
                    it.additionalErrors.isEmpty() && it.statisticsRuling == null
            }
        ) { "此比赛含尚未支持的历史审计" }
        // Finds where the pitch-only prefix ends, or uses the cursor when every command is a
        // pitch. Example: kinds [pitch, pitch, play, pitch] give 2, and four pitches with cursor 4
        // give 4.
        val firstPlayIndex = game.journal.indexOfFirst { it.command.kind != "pitch" }.let { if (it < 0) game.cursor else it }
        // Replays only the prefix, so the replayed game holds the state at the boundary where
        // non-pitch commands begin.
        val pitchPrefixReplay = History.run(game, game.journal, firstPlayIndex, true)
        require(pitchPrefixReplay.canSave) { pitchPrefixReplay.conflict ?: "原生历史不能严格重放" }

        // With no leading pitches, the first command must be a play, applied to the replayed
        // pre-game state with revision and journal reset. Otherwise the pitch prefix is handed to
        // `encode`, which itself insists on pitch-only journals.
        var exportGame: ByteArray = if (firstPlayIndex == 0) {
            val openingCommand = game.journal.first()
            require(openingCommand.command.kind == "play") { "首次开赛操作尚未支持完整导出" }
            openingPlaySeed(
                MatchEngine.apply(
                    requireNotNull(pitchPrefixReplay.game).copy(revision = 0, journal = emptyList(), cursor = 0),
                    openingCommand.command,
                    openingCommand.id
                )
            )
        } else {
            encode(
                requireNotNull(pitchPrefixReplay.game).copy(
                    revision = game.revision - (game.cursor - firstPlayIndex),
                    journal = game.journal.take(firstPlayIndex),
                    cursor = firstPlayIndex
                )
            )
        }
        // Each later command is appended in journal order, and each append re-prepares the
        // previous export, so every step builds on the bytes the step before produced. In the
        // play-first case this loop also appends the opening play itself.
        game.journal.drop(firstPlayIndex).forEach { operation ->
            exportGame = AppleSourceBackup.prepare(exportGame)
                .appendCommand(game.id, operation.command, operation.id).export()
        }
        // `single()` throws unless the reopened backup holds exactly one game.
        val ordinaryGame = AppleSourceBackup.prepare(exportGame).games().single()
        // Only these keys are compared, through their serialized JSON. Fields outside the set,
        // such as timestamps or identifiers, may differ without failing the export.
        val lifecycleFields = setOf(
            "inning", "isTop", "balls", "strikes", "outs", "bases",
            "homeBatterIndex", "awayBatterIndex", "homeRunsByInning", "awayRunsByInning",
            "homeHits", "awayHits", "homeErrors", "awayErrors", "batting", "pitching", "fielding",
            "runnerPitcherIDs", "unearnedRunnerIDs", "appearancePitches", "isFinal", "endedAt",
            "endReason", "clockElapsedMs", "clockRunningSince"
        )
        val actualLifecycle = gameJson.encodeToJsonElement(Game.serializer(), ordinaryGame).jsonObject
            .filterKeys(lifecycleFields::contains)
        val originalLifecycle = gameJson.encodeToJsonElement(Game.serializer(), game).jsonObject
            .filterKeys(lifecycleFields::contains)
        // Journal ids must match in number and order as well as in the game's lifecycle state.
        require(
            actualLifecycle == originalLifecycle &&
                ordinaryGame.journal.map { it.id } == game.journal.map { it.id }
        ) { "原生终场图与完整比赛不一致，未导出部分比赛" }
        return exportGame
    }

    /**
     * Builds a zero-operation seed from a game that already has its opening play applied. The
     * stored state is replaced by the pre-game checkpoint, so the play's effects are dropped here
     * and it is appended later by the caller's loop.
     */
    private fun openingPlaySeed(first: Game): ByteArray {
        val inspected = AppleBackupEnvelope.inspect(AppleExportPrototype.encode(first))
        val store = inspected.snapshot.getValue("games").jsonArray.single().jsonObject
        val state = store.getValue("state").jsonObject
        val historyJournal = state.getValue("historyJournal").jsonObject
        val originalCheckpoint = AppleWireJson.parse(
            Base64.getDecoder().decode(historyJournal.getValue("checkpoint").jsonPrimitive.content)
        ).jsonObject
        // The checkpoint must predate any scoring, or the emptied journal would disagree with the
        // stored state.
        require(
            originalCheckpoint.getValue("scoringEvents").jsonArray.isEmpty() &&
                originalCheckpoint.getValue("playLog").jsonArray.isEmpty()
        )
        val checkpoint = JsonObject(
            originalCheckpoint + mapOf(
                "recordsLineupSnapshots" to JsonPrimitive(true)
            )
        )
        // The checkpoint is stored as Base64 of its canonical JSON, and the operation list is
        // cleared to match revision 0.
        val json = JsonObject(
            historyJournal + mapOf(
                "checkpoint" to JsonPrimitive(
                    Base64.getEncoder().encodeToString(canonicalCheckpoint(checkpoint).toString().toByteArray(Charsets.UTF_8))
                ),
                "operations" to JsonArray(emptyList())
            )
        )
        // The stored state is the canonical checkpoint itself, carrying the emptied journal.
        val openingGame = JsonObject(
            store - "startedAt" + mapOf(
                "state" to JsonObject(checkpoint + ("historyJournal" to json)),
                "revision" to JsonPrimitive(0),
                "updatedAt" to store.getValue("createdAt"),
                "openingPitchRecorded" to JsonPrimitive(false)
            )
        )
        // Keeps every other snapshot key and replaces the games list with the single rebuilt game.
        val snapshot = inspected.snapshot + mapOf("games" to JsonArray(listOf(openingGame)))
        val payload = JsonObject(snapshot).toString().toByteArray(Charsets.UTF_8)
        // `createdAt` is copied from the stored game, which already holds it in wire form, and the
        // checksum covers the exact payload bytes that are Base64-encoded.
        val backup = buildJsonObject {
            put("format", "SoldeRa Backup")
            put("version", 7)
            put("createdAt", store.getValue("createdAt"))
            put("payload", Base64.getEncoder().encodeToString(payload))
            put("checksum", AppleLifecycleAppend.hash(payload))
        }.toString().toByteArray(Charsets.UTF_8)
        // The return value is unused, so this call matters here only for any exception it raises.
        AppleSourceBackup.prepare(backup)
        return backup
    }

    /**
     * Accepts only pitch-only journals of an unfinished game whose checkpoint is a pristine
     * pre-game state. `encodeStandardHistory` relies on it for its pitch prefix.
     */
    fun encode(game: Game): ByteArray {
        require(game.appleSourceID == null && game.historySourceID == null) { "来源比赛必须保留原始血缘" }
        require(
            !game.practice && !game.isScheduled && !game.isFinal && !game.incompletePrefix
        ) { "此比赛状态尚未支持原生投球导出" }
        require(game.historyRevisions.isEmpty() && game.correctionRevisions.isEmpty() && game.dateRevisions.isEmpty()) { "更正或日期审计必须使用完整历史导出" }
        require(
            game.cursor == game.journal.size &&
                game.cursor > 0 &&
                game.entries.size == game.cursor
        ) { "存在撤销分支或缺失历史" }
        require(
            game.journal.all {
                it.command.kind == "pitch" &&
                    !it.inserted && !it.edited && !it.acceptContext &&
                    it.additionalErrors.isEmpty() && it.statisticsRuling == null
            }
        ) { "当前投球导出不支持其他操作或审计" }
        // `requireNotNull` throws when the game has no checkpoint; the decoded checkpoint must
        // show no entries, runners, lineups or clock start.
        val currentCheckpoint = gameJson.decodeFromString(Game.serializer(), requireNotNull(game.checkpoint))
        require(
            currentCheckpoint.entries.isEmpty() &&
                currentCheckpoint.journal.isEmpty() &&
                currentCheckpoint.inning == 1 &&
                currentCheckpoint.isTop &&
                currentCheckpoint.balls == 0 &&
                currentCheckpoint.strikes == 0 &&
                currentCheckpoint.outs == 0 &&
                currentCheckpoint.bases.all { it == null } &&
                currentCheckpoint.batting.isEmpty() &&
                currentCheckpoint.pitching.isEmpty() &&
                !currentCheckpoint.clockHasStarted &&
                !currentCheckpoint.openingPitchRecorded
        ) { "原生导出检查点不是完整赛前状态" }
        // Only standard, untimed rules without DH or two-way players are handled by the
        // continuation path.
        require(
            currentCheckpoint.rules.mode == GameMode.standard &&
                !currentCheckpoint.rules.timed &&
                !currentCheckpoint.rules.dhEnabled &&
                !currentCheckpoint.rules.twoWayEnabled
        ) { "特殊规则需要完整比赛导出" }
        val pitchReplay = History.run(game, game.journal, game.cursor, true)
        require(pitchReplay.canSave) { pitchReplay.conflict ?: "原生历史不能严格重放" }

        // The journal is non-empty because cursor > 0 was required, so the first pitch can be
        // applied straight to the checkpoint to form the opening backup.
        val openingCommand = game.journal.first()
        var continuation = AppleGameContinuation.create(
            openingBackup(MatchEngine.apply(currentCheckpoint, openingCommand.command, openingCommand.id)),
            game.id
        )
        // Each remaining pitch is appended in order; a pitch command without a pitch value throws
        // here.
        game.journal.drop(1).forEach { operation ->
            continuation = continuation.appendPitch(
                requireNotNull(operation.command.pitch),
                operation.id,
                operation.command.at
            )
        }
        val preview = continuation.preview()
        // The preview must reproduce the count, score, batters, lineups, runner attributions and
        // journal ids of the original game; otherwise no backup is returned.
        require(
            preview.inning == game.inning &&
                preview.isTop == game.isTop &&
                preview.balls == game.balls &&
                preview.strikes == game.strikes &&
                preview.outs == game.outs &&
                preview.bases == game.bases &&
                preview.homeRunsByInning == game.homeRunsByInning &&
                preview.awayRunsByInning == game.awayRunsByInning &&
                preview.homeBatterIndex == game.homeBatterIndex &&
                preview.awayBatterIndex == game.awayBatterIndex &&
                preview.batting == game.batting &&
                preview.pitching == game.pitching &&
                preview.fielding == game.fielding &&
                preview.runnerPitcherIDs == game.runnerPitcherIDs &&
                preview.unearnedRunnerIDs == game.unearnedRunnerIDs &&
                preview.appearancePitches == game.appearancePitches &&
                preview.journal.map { it.id } == game.journal.map { it.id }
        ) { "原生导出与正式比赛不一致，未生成不完整备份" }
        return continuation.exportBackup()
    }

    /**
     * Canonicalises JSON by sorting object keys recursively, keeping strings, booleans and null as
     * they are, and rewriting numbers in plain, minimal form. Examples: 1.50 becomes 1.5, 2.0
     * becomes 2, and 1E+3 becomes 1000.
     */
    private fun canonicalCheckpoint(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.entries.sortedBy { it.key }.associate { it.key to canonicalCheckpoint(it.value) })
        is JsonArray -> JsonArray(value.map(::canonicalCheckpoint))
        is JsonPrimitive -> if (value.isString || value.booleanOrNull != null || value == JsonNull) {
            value
        } else {
            gameJson.parseToJsonElement(
                BigDecimal(value.content).stripTrailingZeros().toPlainString()
            )
        }
    }

    /**
     * Builds a one-pitch backup, inserts a clock-start event and log entry ahead of the pitch, and
     * links both to the single opening operation.
     */
    private fun openingBackup(first: Game): ByteArray {
        // Deterministic UUID-shaped id derived from the operation id and a suffix.
        fun stable(seed: String, suffix: String): JsonPrimitive {
            // The seed is uppercased first, so ids differing only in case produce the same digest.
            // The first 16 bytes give 32 hex characters, grouped below as 8-4-4-4-12.
            val hex = MessageDigest.getInstance("SHA-256")
                .digest((seed.uppercase(Locale.ROOT) + suffix).toByteArray(Charsets.UTF_8))
                .take(16)
                .joinToString("") { "%02x".format(it) }
            return JsonPrimitive(
                "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
                    .uppercase(Locale.ROOT)
            )
        }

        val inspected = AppleBackupEnvelope.inspect(AppleExportPrototype.encode(first))
        val store = inspected.snapshot.getValue("games").jsonArray.single().jsonObject
        val state = store.getValue("state").jsonObject
        val historyJournal = state.getValue("historyJournal").jsonObject
        // `single()` asserts that the one-pitch game yields exactly one operation, one scoring
        // event and, below, one log entry.
        val operation = historyJournal.getValue("operations").jsonArray.single().jsonObject
        val operationID = operation.getValue("id").jsonPrimitive.content
        val scoringEvent = state.getValue("scoringEvents").jsonArray.single().jsonObject
        val pitch = requireNotNull(first.journal.single().command.pitch)
        // Called and swinging strikes get fixed titles; every other pitch uses its own title.
        val pitchTitle = when (pitch) {
            PitchAction.calledStrike -> "好球 - 看"
            PitchAction.swingingStrike -> "好球 - 挥空"
            else -> pitch.title
        }
        // The count shown is taken after the pitch, because `first` already has the pitch applied.
        val line = "${first.batter.name}：$pitchTitle（${first.balls}坏 ${first.strikes}好）"
        // The pitch event keeps its fields but takes the "event1" and "log1" ids, leaving "event0"
        // and "log0" for the clock event.
        val pitchEvent = JsonObject(
            scoringEvent + mapOf(
                "id" to stable(operationID, "event1"),
                "logEntryID" to stable(operationID, "log1"),
                "title" to JsonPrimitive(line)
            )
        )
        // Clock start event placed before the first pitch; the situation is unchanged by it.
        val clockEvent = buildJsonObject {
            // These ids match the ones that the operation's `eventIDs` and `logIDs` list first.
            put("id", stable(operationID, "event0"))
            put("logEntryID", stable(operationID, "log0"))
            for (key in listOf("inning", "isTop", "timestamp")) {
                put(key, pitchEvent.getValue(key))
            }
            put("category", "clock")
            put("title", "Play Ball，比赛计时开始")
            put("notation", "PLAY")
            put("runnerMovements", JsonArray(emptyList()))
            put("needsReview", false)
            put("beforeSituation", pitchEvent.getValue("beforeSituation"))
            put("afterSituation", pitchEvent.getValue("beforeSituation"))
        }
        // Both log entries are copies of the single generated entry and differ only in id and
        // text.
        val logEntry = state.getValue("playLog").jsonArray.single().jsonObject
        val clockLog = JsonObject(
            logEntry + mapOf(
                "id" to stable(operationID, "log0"),
                "text" to JsonPrimitive("Play Ball，比赛计时开始")
            )
        )
        val pitchLog = JsonObject(
            logEntry + mapOf(
                "id" to stable(operationID, "log1"),
                "text" to JsonPrimitive(line)
            )
        )
        // The operation lists the clock items before the pitch items, in the same order as the
        // events and the log.
        val openingOperation = JsonObject(
            operation + mapOf(
                "title" to JsonPrimitive(line),
                "eventIDs" to JsonArray(listOf(stable(operationID, "event0"), stable(operationID, "event1"))),
                "logIDs" to JsonArray(listOf(stable(operationID, "log0"), stable(operationID, "log1")))
            )
        )
        // The flag is set in both the checkpoint and the live state, so the two agree.
        val checkpoint = JsonObject(
            AppleWireJson.parse(
                Base64.getDecoder().decode(historyJournal.getValue("checkpoint").jsonPrimitive.content)
            ).jsonObject + ("recordsLineupSnapshots" to JsonPrimitive(true))
        )
        val journal = JsonObject(
            historyJournal + mapOf(
                "checkpoint" to JsonPrimitive(
                    Base64.getEncoder().encodeToString(canonicalCheckpoint(checkpoint).toString().toByteArray(Charsets.UTF_8))
                ),
                "operations" to JsonArray(listOf(openingOperation))
            )
        )
        val storedGame = JsonObject(
            store + (
                "state" to JsonObject(
                    state + mapOf(
                        "scoringEvents" to JsonArray(listOf(clockEvent, pitchEvent)),
                        "playLog" to JsonArray(listOf(clockLog, pitchLog)),
                        "historyJournal" to journal,
                        "recordsLineupSnapshots" to JsonPrimitive(true)
                    )
                )
            )
        )
        // The stored game is validated before it is packaged.
        AppleStoredGameValidation.validate(storedGame)
        val payload = JsonObject(inspected.snapshot + ("games" to JsonArray(listOf(storedGame))))
            .toString().toByteArray(Charsets.UTF_8)
        val backup = buildJsonObject {
            put("format", "SoldeRa Backup")
            put("version", 7)
            // Seconds relative to 2001-01-01T00:00:00Z.
            put(
                "createdAt",
                JsonPrimitive(BigDecimal.valueOf(first.createdAt).movePointLeft(3).subtract(BigDecimal("978307200")))
            )
            put("payload", Base64.getEncoder().encodeToString(payload))
            // The checksum here is computed inline as lowercase SHA-256 hex of the payload, where
            // `openingPlaySeed` calls `AppleLifecycleAppend.hash`.
            put(
                "checksum",
                MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
            )
        }.toString().toByteArray(Charsets.UTF_8)
        // The finished envelope is inspected again, and the result is discarded.
        AppleBackupEnvelope.inspect(backup)
        return backup
    }
}
