/*
 * Packs a whole device snapshot into one versioned backup file and reads it back. encode validates
 * the snapshot, picks a format version, strips unused sections, Base64-encodes the JSON payload
 * and wraps it with a SHA-256 checksum in an envelope. decode undoes these steps, checking size,
 * format, version and checksum, then runs the same validation. validate cross-checks teams, games,
 * operations, drafts, team archives and source backups, throwing on duplicate ids, mismatched
 * copies or references that do not resolve.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.AppleSourceBackup
import cc.soldera.core.AppleWireJson
import cc.soldera.core.CorrectionDraft
import cc.soldera.core.Game
import cc.soldera.core.Roster
import cc.soldera.core.Team
import cc.soldera.core.gameJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.security.MessageDigest
import java.util.Base64

object AndroidDeviceBackup {
    private const val FORMAT = "SoldeRa Android Device Backup"
    /**
     * Byte cap on the serialized envelope, enforced by both encode and decode.
     */
    private const val LIMIT = 100_000_000
    /**
     * Decoding fails on any field the serializers do not declare, and default-valued fields are
     * still written out.
     */
    private val json = Json { ignoreUnknownKeys = false; encodeDefaults = true }

    /**
     * Lowercase hex string, two characters per digest byte, so 64 characters for SHA-256.
     */
    private fun hash(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun encode(snapshot: DeviceSnapshot): ByteArray {
        validate(snapshot)
        // Pick the lowest format version able to carry the snapshot and drop the sections it does not use.
        val version = if (snapshot.teamArchives.isNotEmpty()) 3 else if (snapshot.appleBackups.isNotEmpty() || snapshot.appleSources.isNotEmpty()) 2 else 1
        // Example: a snapshot with no team archives but one source backup gets version 2, so only
        // the teamArchives key is removed before serializing.
        val stripped = json.encodeToJsonElement(DeviceSnapshot.serializer(), snapshot).jsonObject.let { body ->
            when (version) {
                1 -> JsonObject(body - "appleBackups" - "appleSources" - "teamArchives")
                2 -> JsonObject(body - "teamArchives")
                else -> body
            }
        }
        val payload = stripped.toString().toByteArray()
        val payloadText = Base64.getEncoder().encodeToString(payload)
        // The checksum covers the raw payload bytes, not the Base64 text, so decode must
        // Base64-decode before comparing.
        val checksum = hash(payload)
        val out = json.encodeToString(DeviceEnvelope.serializer(), DeviceEnvelope(FORMAT, version, payloadText, checksum)).toByteArray()
        // The limit is checked only after the full envelope is built, so an oversized snapshot is
        // serialized completely before being rejected.
        require(out.size <= LIMIT) { "备份超过 100 MB" }
        return out
    }

    fun decode(bytes: ByteArray): DeviceSnapshot {
        // Checked before any parsing, so oversized input is rejected without JSON work.
        require(bytes.size <= LIMIT) { "备份超过 100 MB" }
        val envelope = json.decodeFromJsonElement(DeviceEnvelope.serializer(), AppleWireJson.parse(bytes))
        require(envelope.format == FORMAT && envelope.version in 1..3) { "备份格式或版本不受支持" }
        val payload = Base64.getDecoder().decode(envelope.payload)
        require(hash(payload) == envelope.checksum) { "备份校验失败" }
        val snapshot = json.decodeFromJsonElement(DeviceSnapshot.serializer(), AppleWireJson.parse(payload))
        // A version 1 file carrying source sections, or a version 1 or 2 file carrying archives,
        // is rejected, matching the version rule in encode.
        require(envelope.version >= 2 || (snapshot.appleBackups.isEmpty() && snapshot.appleSources.isEmpty())) { "来源备份需要格式 2" }
        require(envelope.version >= 3 || snapshot.teamArchives.isEmpty()) { "球队档案需要格式 3" }
        validate(snapshot)
        return snapshot
    }

    private fun validate(snapshot: DeviceSnapshot) {
        // At most 100 archives, each with a distinct id.
        require(snapshot.teamArchives.size <= 100 && snapshot.teamArchives.map { it.id }.distinct().size == snapshot.teamArchives.size) { "档案过多或编号重复" }
        var archiveBytes = 0L
        snapshot.teamArchives.forEach { archive ->
            val originalBytes = Base64.getDecoder().decode(archive.original)
            // Running total of decoded archive sizes; the check inside the loop stops at the first
            // archive that pushes the total past 50_000_000 bytes.
            archiveBytes += originalBytes.size
            require(archiveBytes <= 50_000_000L) { "档案库超过 50 MB" }
            TeamArchiveBytes.validate(archive.id, originalBytes)
        }
        require(snapshot.teams.map { it.id }.distinct().size == snapshot.teams.size) { "备份编号重复" }
        require(snapshot.games.map { it.id }.distinct().size == snapshot.games.size) { "备份编号重复" }
        require(snapshot.operations.map { it.id }.distinct().size == snapshot.operations.size) { "备份编号重复" }
        // Drafts are keyed by game, so each game may have at most one draft.
        require(snapshot.drafts.map { it.gameID }.distinct().size == snapshot.drafts.size) { "备份编号重复" }
        val teams = snapshot.teams.map { item ->
            val team = gameJson.decodeFromString(Team.serializer(), item.payload)
            // The summary fields stored beside each team must match its decoded payload, and the
            // name must not be blank.
            require(item.id == team.id && item.name == team.name && item.isOpponent == team.isOpponent && team.name.isNotBlank()) { "球队资料不一致" }
            team.players.forEach { Roster.validate(it) }
            team
        }
        // When set, the current team must exist and must not be an opponent.
        if (snapshot.currentTeamID != null) require(teams.any { it.id == snapshot.currentTeamID && !it.isOpponent }) { "当前球队不存在" }
        val games = snapshot.games.associate { item ->
            val game = GameRepository.decode(GameEntity(item.id, item.payload, item.revision, item.updatedAt, item.payloadVersion))
            require(item.id == game.id) { "比赛编号不一致" }
            game.id to game
        }
        require(snapshot.appleBackups.map { it.id }.distinct().size == snapshot.appleBackups.size) { "来源备份编号重复" }
        require(snapshot.appleSources.map { it.gameID }.distinct().size == snapshot.appleSources.size) { "来源备份编号重复" }
        val sourceMap = snapshot.appleSources.associate { it.gameID to it.backupID }
        val availableBackups = snapshot.appleBackups.map { it.id }.toSet()
        val sourceGames = games.filterValues { it.appleSourceID != null }
        // The games marked with a source must be exactly the mapped games, and each mapping must
        // name the same backup as the game's own marker.
        require(sourceGames.keys == sourceMap.keys && sourceMap.all { (gameID, backupID) -> games[gameID]?.appleSourceID == backupID }) { "比赛的来源标记或映射缺失" }
        require(sourceMap.values.all { it in availableBackups } && sourceMap.keys.all { it in games }) { "比赛来源缺失" }
        // Lower-cased command ids from every source game, mapped to the game that recorded them.
        val backupFingerprints = mutableMapOf<String, String>()
        snapshot.appleBackups.forEach { backup ->
            val originalBytes = Base64.getDecoder().decode(backup.original)
            val currentBytes = Base64.getDecoder().decode(backup.current)
            val head = AppleSourceBackup.prepare(originalBytes)
            require(head.digest == backup.id) { "原始来源校验失败" }
            head.games(backup.id).forEach { source ->
                ((source.journal + source.historyRevisions.flatMap { it.previousRecords }).map { it.id.lowercase() }).distinct().forEach { commandID ->
                    require(backupFingerprints.put(commandID, source.id) == null) { "不同来源比赛的原始操作编号重复" }
                }
            }
            val lineage = AppleSourceBackup.validateLineage(originalBytes, currentBytes)
            // The game count is compared against the lineage's full game list, not the per-backup
            // list used below.
            require(backup.name == head.name && backup.gameCount == lineage.games().size) { "来源摘要不一致" }
            val expectedGames = lineage.games(backup.id)
            val expectedGameIDs = sourceMap.filterValues { it == backup.id }.keys
            require(expectedGameIDs == expectedGames.map { it.id }.toSet()) { "来源比赛映射不完整" }
            // Games are compared as JSON trees, so any field difference from the rebuilt source
            // game fails.
            expectedGames.forEach { expected -> require(gameJson.encodeToJsonElement(Game.serializer(), expected) == gameJson.encodeToJsonElement(Game.serializer(), games.getValue(expected.id))) { "比赛与原始来源不一致" } }
            // Every team in the lineage must equal some snapshot team field for field.
            lineage.teams().forEach { onlineSource ->
                require(teams.any { gameJson.encodeToJsonElement(Team.serializer(), it) == gameJson.encodeToJsonElement(Team.serializer(), onlineSource) }) { "来源球队名单不一致" }
            }
        }
        require(snapshot.drafts.none { it.gameID in sourceMap }) { "来源比赛包含尚不支持的纠错草稿" }
        snapshot.operations.forEach { operation ->
            require(operation.id.lowercase() !in backupFingerprints) { "本机操作编号与原始来源历史冲突" }
        }
        require(snapshot.operations.all { it.gameID in games && it.baseRevision >= 0 && it.id.isNotBlank() && it.action.isNotEmpty() }) { "操作记录无效" }
        snapshot.drafts.forEach { draft ->
            val game = games[draft.gameID] ?: error("纠错草稿比赛不存在")
            val correction = gameJson.decodeFromString(CorrectionDraft.serializer(), draft.payload)
            // A draft may not be based on a revision newer than its game's current revision.
            require(correction.gameID == draft.gameID && correction.baseRevision <= game.revision) { "纠错草稿无效" }
        }
    }
}
