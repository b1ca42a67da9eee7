/*
 * Checks a SoldeRa backup before anything is restored. It first checks the envelope's size and its
 * fields, then confirms that the SHA-256 checksum of the Base64-decoded payload matches. Only then
 * does it parse the payload and check teams, players, seasons, records and games for required
 * fields, unique IDs and allowed values. A failed check throws, and a success returns the payload
 * bytes and parsed snapshot together with summary counts.
 */
package cc.soldera.core

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AppleBackupEnvelope {
    /**
     * The limit is 100,000,000 bytes in decimal megabytes, and it applies to the envelope bytes
     * rather than the decoded payload.
     */
    private const val MAX_BYTES = 100 * 1_000_000

    fun inspect(bytes: ByteArray): AppleBackupInspection {
        require(bytes.size <= MAX_BYTES) { "备份超过 100 MB" }
        val root = AppleWireJson.parse(bytes).jsonObject
        require(root["format"]?.jsonPrimitive?.takeIf { it.isString }?.content == "SoldeRa Backup") { "备份格式不受支持" }
        // The `!isString` filter rejects a quoted number such as "3", so the version must be an
        // unquoted integer.
        val version = root["version"]?.jsonPrimitive?.takeIf { !it.isString }?.intOrNull ?: error("备份版本缺失")
        require(version in 1..7) { "备份版本不受支持" }
        val createdAt = root["createdAt"]?.jsonPrimitive?.takeIf { !it.isString }?.doubleOrNull
        require(createdAt != null && createdAt.isFinite()) { "备份时间无效" }
        val encodedPayload = root["payload"]?.jsonPrimitive?.takeIf { it.isString }?.content ?: error("备份内容缺失")
        val payload = Base64.getDecoder().decode(encodedPayload)
        val expectedChecksum = root["checksum"]?.jsonPrimitive?.takeIf { it.isString }?.content ?: error("备份校验值缺失")
        val digest = MessageDigest.getInstance("SHA-256").digest(payload)
        // Each byte becomes two lowercase hex digits, which gives 64 characters in total. An
        // uppercase expected checksum therefore fails the exact string comparison.
        val actualChecksum = digest.joinToString(separator = "") { "%02x".format(it) }
        require(expectedChecksum == actualChecksum) { "备份校验失败，原有数据未修改" }

        val backup = AppleWireJson.parse(payload).jsonObject
        val myTeams = backup.list("teams", true)
        val opponentTeams = backup.list("opponentTeams")
        // Archived teams are only checked to be objects. They are left out of ID uniqueness and
        // the counts.
        backup.list("archivedTeams").forEach { it.jsonObject }
        val teams = (myTeams + opponentTeams).map { it.jsonObject }
        val teamIds = teams.map { it.requiredUuid("id") }
        // IDs must be unique across own teams and opponent teams taken together.
        require(teamIds.distinct().size == teamIds.size) { "球队编号重复" }
        val currentTeamId = backup["currentTeamID"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.let { appleUUID(it) }
        // With no own teams, `currentTeamID` must be absent or null. Otherwise it must match one
        // of the own teams, and an opponent's ID is not accepted.
        val currentTeamIsValid = if (myTeams.isEmpty()) {
            currentTeamId == null
        } else {
            currentTeamId != null && myTeams.any { it.jsonObject.requiredUuid("id") == currentTeamId }
        }
        require(currentTeamIsValid) { "当前球队无效" }

        // Each team's name is checked while its roster is collected, and opponent rosters are
        // included.
        val players = teams.flatMap { team ->
            require(team["name"]?.jsonPrimitive?.content?.isNotBlank() == true) { "球队名称为空" }
            (team["players"]?.jsonArray ?: error("球员名单缺失")).map { it.jsonObject }
        }
        val playerIds = players.map { it.requiredUuid("id") }
        require(playerIds.distinct().size == playerIds.size) { "球员编号重复" }
        players.forEach { player ->
            val numbers = (player["numbers"]?.jsonArray ?: error("球员背号缺失")).map {
                it.jsonPrimitive.int
            }
            // An empty numbers list passes this check.
            require(numbers.all { it in 0..99 }) { "球员背号无效" }
            val labels = player["jerseyNumbers"]?.takeIf { it != JsonNull }?.jsonArray?.map { it.jsonPrimitive.content }
            if (labels != null) {
                // Labels must be non-empty, distinct and canonical. For example, "7" passes, but
                // "07" fails because "7" != "07". "00" is the only padded label allowed, and it
                // parses to 0. The parsed labels must then equal `numbers` in order, so ["00","5"]
                // needs numbers [0,5].
                val canonicalLabels = labels.isNotEmpty() &&
                    labels.distinct().size == labels.size &&
                    labels.all { label ->
                        label == "00" ||
                            label.toIntOrNull()?.let { value ->
                                value in 0..99 && value.toString() == label
                            } == true
                    }
                require(canonicalLabels && labels.map(String::toInt) == numbers) {
                    "球员背号原文无效"
                }
            }
        }

        val seasons = backup.list("seasons", true).map { it.jsonObject }
        val seasonIds = seasons.map { season ->
            val id = season["id"]?.jsonPrimitive?.content ?: error("赛季编号缺失")
            // Season IDs only need to be non-empty strings and are not passed through `appleUUID`.
            require(id.isNotEmpty() && season["name"]?.jsonPrimitive?.content?.isNotBlank() == true) { "赛季资料无效" }
            id
        }
        require(seasonIds.distinct().size == seasonIds.size) { "赛季编号重复" }

        val playerGameRecords = backup.list("playerGameRecords", true)
        val recordIds = playerGameRecords.map { it.jsonObject.requiredUuid("id") }
        require(recordIds.distinct().size == recordIds.size) { "个人记录编号重复" }
        playerGameRecords.forEach { record ->
            val batting = record.jsonObject["batting"]?.jsonObject ?: error("个人记录统计缺失")
            AppleStoredGameValidation.validateBattingLine(batting)
        }

        // Games are optional, while seasons and player game records are required.
        val games = backup.list("games")
        val gameIds = games.map { it.jsonObject.requiredUuid("id") }
        require(gameIds.distinct().size == gameIds.size) { "比赛编号重复" }
        games.forEach { game ->
            AppleStoredGameValidation.validate(game.jsonObject)
        }

        // `teamCount` counts only own teams.
        return AppleBackupInspection(
            version = version,
            payloadBytes = payload,
            snapshot = backup,
            teamCount = myTeams.size,
            opponentCount = opponentTeams.size,
            gameCount = games.size,
        )
    }

    // A missing or null array counts as empty unless it is required.
    private fun JsonObject.list(name: String, required: Boolean = false): JsonArray {
        val element = this[name]
        if (element != null && element != JsonNull) {
            // A present value that is not an array throws here rather than being treated as empty.
            return element.jsonArray
        }
        if (required) {
            error("备份缺少 $name")
        }
        return JsonArray(emptyList())
    }

    /**
     * A missing or null field gives "编号缺失". Otherwise the ID is the value `appleUUID` returns.
     */
    private fun JsonObject.requiredUuid(name: String): String =
        this[name]?.jsonPrimitive?.content?.let { appleUUID(it) } ?: error("编号缺失")
}
