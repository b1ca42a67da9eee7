/*
 * Converts rosters between the version 7 backup JSON snapshot and the Team and Player models.
 * decode reads the snapshot's team, opponent and archived team arrays, folds archived teams into
 * matching active teams, and then rejects duplicate team or player ids. encode works only for
 * local, unarchived rosters with no games. It builds the snapshot, then wraps the snapshot's UTF-8
 * bytes as Base64 with a SHA-256 hex checksum in an outer JSON object.
 */
package cc.soldera.core

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Apple v7 备份与 Android 球队名单的互导。 */
object AppleRosterBackup {
    /**
     * One shared instance serializes both the inner snapshot and the outer file.
     */
    private val json = Json { encodeDefaults = true }

    /** 只导入球队与球员名单（含客队与归档球队）；备份中的其他数据不读取。 */
    fun decode(inspection: AppleBackupInspection): List<Team> {
        // Builds one Team. Any missing required field throws through error, so one bad entry
        // aborts the whole decode.
        fun parseTeam(element: JsonElement, opponent: Boolean, archived: Boolean): Team {
            val obj = element.jsonObject
            fun text(key: String) = obj[key]?.jsonPrimitive?.content
                ?: error("球队缺少 $key")
            val teamID = text("id").appleUUID()
            val players = obj["players"]?.jsonArray?.map { playerElement ->
                val p = playerElement.jsonObject
                fun playerText(key: String) = p[key]?.jsonPrimitive?.content
                    ?: error("球员缺少 $key")
                val primary = p["numbers"]?.jsonArray?.map { it.jsonPrimitive.int }
                    ?: error("球员背号缺失")
                // A missing or JSON null jerseyNumbers falls back to the numeric numbers rendered
                // as strings.
                val display = p["jerseyNumbers"]?.takeUnless { it is JsonNull }?.jsonArray
                    ?.map { it.jsonPrimitive.content }
                    ?: primary.map(Int::toString)
                // Each display string must parse to the numeric entry at the same index. Numbers
                // [7] with jerseyNumbers ["07"] passes because "07" parses to 7, while ["7"]
                // against [8], a length mismatch or an empty list fails.
                require(display.isNotEmpty() && display.map(String::toIntOrNull) == primary) { "球员背号不受支持" }
                val chinese = playerText("chineseName")
                val english = playerText("englishName")
                // Decoding accepts only positions 1 to 10, while encode also takes 0 and writes it
                // as 1.
                val position = p["primaryPosition"]?.jsonPrimitive?.int ?: error("球员守位缺失")
                require(position in 1..10) { "球员守位无效" }
                Player(
                    id = playerText("id").appleUUID(),
                    name = chinese.ifBlank { english },
                    number = display.first(),
                    englishName = english,
                    position = position,
                    jerseyNumbers = display,
                    chineseName = chinese,
                    archived = archived,
                ).also(Roster::validate)
            } ?: error("球队名单缺失")
            return Team(teamID, text("name"), players, opponent, text("city"), text("shortName"), archived)
        }
        // Missing or JSON null arrays read as empty, so a snapshot with no teams decodes to an
        // empty list.
        fun array(key: String) = inspection.snapshot[key]?.takeUnless { it is JsonNull }
            ?.jsonArray ?: JsonArray(emptyList())
        val imported = array("teams").map { parseTeam(it, opponent = false, archived = false) }.toMutableList()
        val opponents = array("opponentTeams").map { parseTeam(it, opponent = true, archived = false) }
        // An archived team whose id matches an active team only adds the players not already on
        // it, compared by id; otherwise it is kept as a separate archived team.
        array("archivedTeams").map { parseTeam(it, opponent = false, archived = true) }.forEach { archivedTeam ->
            val existing = imported.indexOfFirst { it.id == archivedTeam.id }
            if (existing < 0) imported.add(archivedTeam) else {
                val existingTeam = imported[existing]
                val archivedPlayers = archivedTeam.players.filter { player ->
                    existingTeam.players.none { it.id == player.id }
                }
                imported[existing] = existingTeam.copy(players = existingTeam.players + archivedPlayers)
            }
        }
        val all = imported + opponents
        // Ids are checked after the archive merge, so merged archived teams are not counted twice,
        // but an opponent sharing an id with an own team fails.
        require(all.map(Team::id).distinct().size == all.size) { "球队编号冲突" }
        require(all.flatMap(Team::players).map(Player::id).distinct().size == all.sumOf { it.players.size }) { "球员编号冲突" }
        return all
    }

    /** 仅在没有比赛时生成 Apple v7 名单快照；共享或归档资料直接拒绝。 */
    fun encode(teams: List<Team>, games: List<Game>, currentTeamID: String?, createdAtMillis: Long): ByteArray {
        // Rejects input with any games, shared or archived teams, or archived players before
        // anything is built.
        require(games.isEmpty()) { "完整比赛互导尚未完成，不能生成不完整备份" }
        require(teams.all { it.source == "local" && !it.archived && it.players.none(Player::archived) }) { "此备份暂不支持共享或归档资料" }
        val ownTeams = teams.filterNot(Team::isOpponent)
        val opponents = teams.filter(Team::isOpponent)
        // With no own teams there must be no current team; otherwise currentTeamID must exactly
        // equal an own team id, compared before uppercasing.
        require(if (ownTeams.isEmpty()) currentTeamID == null else ownTeams.any { it.id == currentTeamID }) { "当前球队无效" }
        fun encodePlayer(player: Player): JsonObject {
            Roster.validate(player)
            require(player.position in 0..10) { "球员守位无效" }
            return buildJsonObject {
                put("id", player.id.uppercase(Locale.ROOT))
                put("chineseName", player.chineseName ?: player.name)
                put("englishName", player.englishName)
                // toInt throws NumberFormatException for a jersey string that is not numeric.
                put("numbers", buildJsonArray { player.jerseyNumbers.forEach { add(it.toInt()) } })
                put("jerseyNumbers", buildJsonArray { player.jerseyNumbers.forEach { add(it) } })
                // Position 0 is written as 1, because decode rejects anything outside 1 to 10.
                put("primaryPosition", if (player.position == 0) 1 else player.position)
            }
        }
        fun encodeTeam(team: Team) = buildJsonObject {
            put("id", team.id.uppercase(Locale.ROOT))
            put("name", team.name)
            put("shortName", team.shortName)
            put("city", team.city)
            put("players", buildJsonArray { team.players.forEach { add(encodePlayer(it)) } })
        }
        // Uniqueness is checked on the appleUUID forms of the ids, not on the raw strings.
        require(teams.map { it.id.appleUUID() }.distinct().size == teams.size)
        require(teams.flatMap(Team::players).map { it.id.appleUUID() }.distinct().size == teams.sumOf { it.players.size })
        val snapshot = buildJsonObject {
            put("teams", buildJsonArray { ownTeams.forEach { add(encodeTeam(it)) } })
            put("opponentTeams", buildJsonArray { opponents.forEach { add(encodeTeam(it)) } })
            currentTeamID?.let { put("currentTeamID", it.uppercase(Locale.ROOT)) }
            // The remaining sections are empty arrays, consistent with the no games and no archive
            // requirements above.
            put("seasons", JsonArray(emptyList()))
            put("playerGameRecords", JsonArray(emptyList()))
            put("games", JsonArray(emptyList()))
            put("archivedTeams", JsonArray(emptyList()))
        }
        val payload = json.encodeToString(JsonObject.serializer(), snapshot).toByteArray(Charsets.UTF_8)
        // The checksum is the lowercase hex SHA-256, 64 characters, over exactly the payload bytes
        // that are Base64 encoded below.
        val checksum = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        val file = buildJsonObject {
            put("format", "SoldeRa Backup"); put("version", 7)
            // Milliseconds become fractional seconds minus a fixed offset: 978_307_200_000 ms
            // gives 0.0, and 978_307_201_500 gives 1.5.
            put("createdAt", createdAtMillis / 1_000.0 - 978_307_200.0)
            put("payload", Base64.getEncoder().encodeToString(payload)); put("checksum", checksum)
        }
        return json.encodeToString(JsonObject.serializer(), file).toByteArray(Charsets.UTF_8)
    }
}
