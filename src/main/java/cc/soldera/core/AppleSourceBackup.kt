/*
 * Validates a backup byte array and projects its games and teams, keeping the exact input bytes
 * alongside a SHA-256 digest of them. prepare is the only way to build an instance. It inspects
 * the envelope, rejects unsupported categories and inconsistent games, replays each game into a
 * Game, and refuses operation IDs shared between games. The append methods hand the byte rewrite
 * to continuation or append helpers and pass the result through prepare again, so each instance
 * stays fixed and every edit yields a freshly validated one. validateLineage accepts an edited
 * file only if re-applying its appended operations to the original reproduces it.
 */
package cc.soldera.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// A validated original backup, kept as its exact bytes. Appending to a game
// rewrites the backup and validates the result again.
class AppleSourceBackup private constructor(
    private val bytes: ByteArray,
    private val inspection: AppleBackupInspection,
    private val projected: List<Game>,
    private val rosters: List<Team>,
) {
    /**
     * SHA-256 of the held bytes as 64 lowercase hex characters, so any byte change, even a
     * re-encoding, gives a different default source ID.
     */
    val digest = hash(bytes)

    /**
     * Null when the key is absent or JSON null; otherwise normalized through appleUUID, the same
     * form used below when matching IDs.
     */
    val currentTeamID: String? get() =
        inspection.snapshot["currentTeamID"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.let(::appleUUID)

    /**
     * Falls back to the fixed label when there is no current team or no roster entry has its ID.
     */
    val name: String get() =
        rosters.firstOrNull { it.id == currentTeamID }?.name ?: "iOS 比赛备份"

    /**
     * Hands out a copy so callers cannot alter the bytes the digest was computed from.
     */
    fun export(): ByteArray = bytes.copyOf()

    fun games(sourceID: String = digest): List<Game> {
        // Only 64 lowercase hex characters pass, the shape digest produces; uppercase hex is
        // rejected.
        require(Regex("[a-f0-9]{64}").matches(sourceID))
        return projected.map {
            // The encode/decode round trip gives each caller its own Game objects, so changes to
            // them never reach projected.
            gameJson.decodeFromString<Game>(gameJson.encodeToString<Game>(it)).copy(appleSourceID = sourceID)
        }
    }

    /**
     * Same round-trip copy as games, so returned teams are detached from rosters.
     */
    fun teams(): List<Team> = rosters.map { gameJson.decodeFromString<Team>(gameJson.encodeToString<Team>(it)) }

    fun appendPitch(gameID: String, action: PitchAction, operationID: String, atMillis: Long): AppleSourceBackup {
        // The lookup only checks that the game exists; its result is discarded.
        projected.firstOrNull { it.id == appleUUID(gameID) } ?: throw IllegalArgumentException("来源中没有这场比赛")
        // The rewritten bytes go through full prepare, so an append that breaks any validation
        // rule throws instead of returning.
        return prepare(AppleGameContinuation.create(bytes, gameID).appendPitch(action, operationID, atMillis).exportBackup())
    }

    fun appendCommand(gameID: String, command: Command, operationID: String): AppleSourceBackup {
        projected.firstOrNull { it.id == appleUUID(gameID) } ?: throw IllegalArgumentException("来源中没有这场比赛")
        return when (command.kind) {
            "pitch" -> {
                // The command must equal one rebuilt from just kind, pitch and at, because
                // appendPitch receives only the pitch and time and anything else would be lost.
                require(command == Command(kind = "pitch", pitch = command.pitch, at = command.at)) {
                    "来源投球含尚未支持的附加资料"
                }
                appendPitch(gameID, requireNotNull(command.pitch), operationID, command.at)
            }
            "play" -> prepare(ApplePlayAppend.append(bytes, gameID, command, operationID))
            else -> prepare(AppleLifecycleAppend.append(bytes, gameID, command, operationID))
        }
    }

    companion object {
        fun prepare(input: ByteArray): AppleSourceBackup {
            // Copied first so later changes to the caller's array cannot change the held bytes or
            // digest.
            val bytes = input.copyOf()
            val inspection = AppleBackupEnvelope.inspect(bytes)
            val snapshot = inspection.snapshot
            // Any top-level key outside this set rejects the whole backup; the set permits keys
            // but does not require them.
            require(snapshot.keys.all {
                it in setOf("teams", "opponentTeams", "currentTeamID", "seasons",
                    "playerGameRecords", "games", "archivedTeams")
            }) { "备份含尚不支持的数据类别，未导入任何资料" }
            // getValue throws if playerGameRecords is missing, so the key is effectively required.
            require(snapshot.getValue("playerGameRecords").jsonArray.isEmpty()) { "此备份包含旧式个人比赛记录，暂不能完整导入，原文件未修改" }
            val rosters = AppleRosterBackup.decode(inspection)

            val rosterIDs = rosters.map { it.id }.toSet()
            // Opponent rosters are excluded here so the check below forces ourTeamID to be one of
            // the backup's own teams.
            val ownTeamIDs = rosters.filter { !it.isOpponent }.map { it.id }.toSet()
            val games = snapshot.getValue("games").jsonArray.map { item ->
                val source = item.jsonObject
                // Read only so that a missing or non-primitive id fails early.
                source.getValue("id").jsonPrimitive.content
                require(source.getValue("status").jsonPrimitive.int != 2) {
                    "尚未开始的预告比赛暂不能完整导入，整批未写入"
                }
                // An absent or JSON-null historySourceID passes; any other value rejects the
                // batch.
                require(source["historySourceID"]?.takeIf { it != JsonNull } == null) {
                    "带历史来源关联的比赛暂不能安全去重，整批未写入"
                }
                // Replay derives the Game from the stored state; the checks that follow compare it
                // against the raw fields.
                val replayed = AppleReplayPrototype.replay(source)
                require(replayed.ourTeamID in ownTeamIDs &&
                    replayed.ourTeamID in listOf(replayed.home.id, replayed.away.id) &&
                    replayed.home.id in rosterIDs && replayed.away.id in rosterIDs) {
                    "比赛的本队或对手不在备份名单中，未导入任何资料"
                }
                // isHome must agree with whether the replayed own team is the home side.
                require(source.getValue("isHome").jsonPrimitive.boolean == (replayed.ourTeamID == replayed.home.id)) {
                    "本队与主客场标记不一致，整批未写入"
                }
                // opponentTeamID is optional; when present it must match whichever side is not
                // ours.
                val opponent = source["opponentTeamID"]?.takeIf { it != JsonNull }
                if (opponent != null) {
                    val derivedOpponent = if (replayed.ourTeamID == replayed.home.id) replayed.away else replayed.home
                    require(appleUUID(opponent.jsonPrimitive.content) == derivedOpponent.id) {
                        "对手身份不一致，整批未写入"
                    }
                }
                // createdAt and updatedAt are mandatory; requireNotNull throws if either is absent
                // or null.
                val createdAt = requireNotNull(dateMillis(source, "createdAt"))
                val updatedAt = requireNotNull(dateMillis(source, "updatedAt"))
                val scheduledAt = dateMillis(source, "scheduledAt")
                val playedAt = dateMillis(source, "playedAt")
                val startedAt = dateMillis(source, "startedAt")
                // A missing or non-boolean review flag counts as not set.
                val incomplete = replayed.statisticsIncomplete ||
                    source.getValue("state").jsonObject["pitchingOutsReviewRequired"]
                        ?.jsonPrimitive?.booleanOrNull == true
                replayed.copy(
                    createdAt = createdAt, updatedAt = updatedAt,
                    startedAt = startedAt, scheduledAt = scheduledAt, playedAt = playedAt,
                    playedTimeZoneID = source["playedTimeZoneID"]?.takeIf { it != JsonNull }
                        ?.jsonPrimitive?.content ?: "UTC",
                    endedAt = source.getValue("state").jsonObject["endedAt"]
                        ?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.let {
                            // Same reference offset as dateMillis, e.g. "0.5" becomes 978307200.5
                            // s and then 978307200500 ms.
                            BigDecimal(it).add(BigDecimal("978307200"))
                                .movePointRight(3).longValueExactOrFloor()
                        },
                    clockElapsedMs = source.getValue("state").jsonObject["clockElapsedSeconds"]
                        ?.jsonPrimitive?.content?.let {
                            // Elapsed seconds take no epoch offset: "12.3456" becomes 12345.6 and
                            // floors to 12345 ms; a missing key gives 0.
                            BigDecimal(it).movePointRight(3).longValueExactOrFloor()
                        } ?: 0L,
                    clockRunningSince = source.getValue("state").jsonObject["clockRunningSince"]
                        ?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.let {
                            BigDecimal(it).add(BigDecimal("978307200"))
                                .movePointRight(3).longValueExactOrFloor()
                        },
                    statisticsIncomplete = incomplete,
                )
            }
            // Maps each lowercased operation ID to the game that owns it, across the whole backup.
            val ids = LinkedHashMap<String, String>()
            for (game in games) {
                // distinct lets one game list an ID in both its journal and its previous records;
                // only reuse across games is rejected.
                for (operationID in (game.journal + game.historyRevisions.flatMap { it.previousRecords }).map { it.id.lowercase() }.distinct()) {
                    require(ids.put(operationID, game.id) == null) { "不同比赛的原始操作编号重复，整批未导入" }
                }
            }
            // Checked after every game is validated, so a rejected game is reported before an
            // empty list.
            require(games.isNotEmpty()) { "备份中没有比赛，请使用仅导入名单" }
            return AppleSourceBackup(bytes, inspection, games, rosters)
        }

        // Apple timestamps count seconds from 2001-01-01 UTC; converted to epoch milliseconds.
        private fun dateMillis(
            source: JsonObject,
            key: String,
        ): Long? = source[key]?.takeIf { it != JsonNull }?.let {
            // Example: "1.2345" becomes 978307201.2345 s, then 978307201234.5, which floors to
            // 978307201234 ms.
            BigDecimal(it.jsonPrimitive.content).add(BigDecimal("978307200"))
                .movePointRight(3).longValueExactOrFloor()
        }

        /**
         * Both files are fully prepared first, so each must be a valid backup on its own before
         * lineage is compared.
         */
        fun validateLineage(original: ByteArray, current: ByteArray): AppleSourceBackup {
            // Identical bytes need no lineage checks.
            if (original.contentEquals(current)) return prepare(original)
            val base = prepare(original)
            val edited = prepare(current)
            val baseSnapshot = base.inspection.snapshot
            val editedSnapshot = edited.inspection.snapshot
            // Everything outside games must be unchanged.
            require(editedSnapshot - "games" == baseSnapshot - "games") { "来源备份的球队或其他资料被改写" }
            val baseGames = baseSnapshot.getValue("games").jsonArray.map { it.jsonObject }
            val editedGames = editedSnapshot.getValue("games").jsonArray.map { it.jsonObject }
            // Same game IDs in the same order; the zip below pairs games by position and relies on
            // this.
            require(baseGames.map { it.getValue("id") } == editedGames.map { it.getValue("id") }) { "来源比赛身份或顺序被改写" }
            var appended = base
            var appendedCount = 0
            for ((before, after) in baseGames.zip(editedGames)) {
                // Only these top-level game fields may differ between the original and the edit.
                val dynamic = setOf("state", "revision", "updatedAt", "status", "openingPitchRecorded", "startedAt")
                require(before - dynamic == after - dynamic) {
                    "来源比赛资料被改写"
                }
                val stateBefore = before.getValue("state").jsonObject
                val stateAfter = after.getValue("state").jsonObject
                // State fields that may change through appended operations.
                val runtimeDynamic = setOf("extraFoulUsed", "inning", "isTop",
                    "automaticRunnerIDs", "balls", "strikes", "plateAppearancePitchCount",
                    "pitching", "playLog", "scoringEvents", "historyJournal",
                    "batting", "fielding", "homeHits", "awayHits", "homeErrors", "awayErrors",
                    "homeBatterIndex", "awayBatterIndex", "outs", "baseRunners",
                    "runnerPitcherIDs", "unearnedRunnerIDs", "plateAppearances",
                    "currentPlateAppearanceID", "homeRunsByInning", "awayRunsByInning",
                    "isFinal", "endedAt", "endReason", "canResumePrecisely",
                    "pendingDecision", "dismissedWalkOffHalf",
                    "clockElapsedSeconds", "clockRunningSince", "clockDisplayMode",
                )
                // Any state field outside the runtime set must be byte-for-byte equal as JSON.
                require(stateBefore.filterKeys { it !in runtimeDynamic } ==
                    stateAfter.filterKeys { it !in runtimeDynamic }) {
                    "来源局面或纠错审计被改写"
                }
                val historyBefore = stateBefore.getValue("historyJournal").jsonObject
                val historyAfter = stateAfter.getValue("historyJournal").jsonObject
                // The checkpoint data beside the operations list must stay identical.
                require(historyBefore - "operations" == historyAfter - "operations") {
                    "来源检查点被改写"
                }
                val operationsBefore = historyBefore.getValue("operations").jsonArray
                val operationsAfter = historyAfter.getValue("operations").jsonArray
                // The original operations must remain an unchanged prefix; operations may only be
                // added after them.
                require(operationsAfter.take(operationsBefore.size) == operationsBefore.toList() &&
                    operationsAfter.size >= operationsBefore.size) { "来源操作被改写或删除" }
                val suffix = operationsAfter.drop(operationsBefore.size)
                appendedCount += suffix.size
                // The count accumulates over all games, so the limit of 10,000 applies to the
                // whole file.
                require(appendedCount <= 10_000) { "来源续记过多，暂不能安全恢复" }
                for (operation in suffix) {
                    val operationID = appleUUID(operation.jsonObject.getValue("id").jsonPrimitive.content)
                    val currentID = appleUUID(before.getValue("id").jsonPrimitive.content)
                    // Each appended operation's command comes from the edited file's journal and
                    // is re-applied to the running copy; single throws unless exactly one match
                    // exists, and each step re-runs prepare.
                    appended = appended.appendCommand(currentID, edited.projected.single { it.id == currentID }.journal.single { it.id == operationID }.command, operationID)
                }
                val id = appleUUID(before.getValue("id").jsonPrimitive.content)
                val expectedRevision = edited.projected.single { it.id == id }.revision
                // Each appended operation must raise the game revision by exactly one.
                require(expectedRevision == base.projected.single { it.id == id }.revision + suffix.size) {
                    "来源修订与续记数量不一致"
                }
                // These logs may grow, but their original entries must stay as an unchanged
                // prefix.
                for (prefixKey in listOf("playLog", "scoringEvents")) {
                    val beforePrefix = stateAfter.getValue(prefixKey).jsonArray
                        .take(stateBefore.getValue(prefixKey).jsonArray.size)
                    require(beforePrefix == stateBefore.getValue(prefixKey).jsonArray.toList()) {
                        "来源逐球历史被改写"
                    }
                }
            }
            // Differing bytes with no appended operation means the file was rewritten rather than
            // continued.
            require(appendedCount > 0) { "未续记的来源文件被重新编码或改写" }
            // The independently re-applied result must equal the edited snapshot, so the appended
            // operations explain every change.
            require(appended.inspection.snapshot == edited.inspection.snapshot) { "来源续记与独立转换结果不一致" }
            fun envelope(bytes: ByteArray) = AppleWireJson.parse(bytes).jsonObject
            // Envelope fields other than payload and checksum must match.
            require(envelope(original) - "payload" - "checksum" ==
                envelope(current) - "payload" - "checksum") { "来源文件元数据被改写" }
            // Returns the prepared edit, so digest and exported bytes are those of the current
            // file.
            return edited
        }

        /**
         * Floors toward negative infinity (-1.5 becomes -2); longValueExact throws
         * ArithmeticException outside the Long range.
         */
        private fun BigDecimal.longValueExactOrFloor(): Long =
            setScale(0, RoundingMode.FLOOR).longValueExact()

        private fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "%02x".format(it)
            }
    }
}
