/*
 * Validates a newline-delimited team archive read from a stream and builds an AppleTeamArchive
 * from it. Each line carries a Base64 payload with its own SHA-256 checksum and a kind: one
 * manifest first, then one game line per manifest game in the same order, then a seal. The nested
 * process function checks each line against state shared through parse's local variables, and a
 * running digest over the manifest and game lines must match the seal. inspect keeps only the
 * summary, while read also keeps the game entries.
 */
package cc.soldera.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AppleTeamArchiveIntegrity {
  private const val MAX_BYTES = 100_000_000L
  /**
   * At most MAX_LINE - 1 bytes per line, newline excluded: once pending holds that many, the next
   * non-newline byte fails.
   */
  private const val MAX_LINE = 32 * 1_048_576
  /**
   * Lowercase, two digits per byte, so bytes 0x0a and 0xff give "0aff".
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
  private fun uuid(value: JsonElement?) = (value?.jsonPrimitive?.content ?: error("缺少编号")).appleUUID()
  private fun JsonObject.requiredArray(key: String) = this[key]?.jsonArray ?: throw IllegalStateException("缺少 $key")
  /**
   * The isString checks reject a quoted "true" or "3" where a bare literal is expected, and reject
   * bare numbers or null where text is expected.
   */
  private fun JsonObject.requiredBoolean(key: String) = this[key]?.jsonPrimitive?.takeIf { !it.isString }?.booleanOrNull ?: throw IllegalStateException("缺少 $key")
  private fun JsonObject.requiredInt(key: String) = this[key]?.jsonPrimitive?.takeIf { !it.isString }?.intOrNull ?: throw IllegalStateException("缺少 $key")
  private fun JsonObject.requiredText(key: String) = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content ?: throw IllegalStateException("缺少 $key")
  /**
   * Runs every check but discards game entries.
   */
  fun inspect(input: InputStream) = parse(input, false).summary
  fun read(input: InputStream) = parse(input, true)

  private fun parse(input: InputStream, retainRecords: Boolean): AppleTeamArchive {
    val records = mutableListOf<JsonObject>()
    var manifest: JsonObject? = null
    var games = emptyList<JsonObject>()
    var teamIds = emptySet<String>()
    var teamName = ""
    var version = 0
    var recordCount = 0
    var activeCount = 0
    var sealed = false
    // Every accepted manifest and game line feeds this digest; the seal line must match it.
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    // Holds the bytes of the current line across 64 KiB chunk boundaries.
    val pending = ByteArrayOutputStream()
    fun process(line: ByteArray) {
      // Once the seal is accepted, any further line fails.
      require(!sealed) { "封印后有额外数据" }
      val row = AppleWireJson.parse(line).jsonObject
      val payloadData = Base64.getDecoder().decode(row.requiredText("payload"))
      // Compared as exact text, so an uppercase hex checksum fails.
      require(hex(MessageDigest.getInstance("SHA-256").digest(payloadData)) == row.requiredText("checksum")) { "档案行校验失败" }
      // The inner JSON comes from the decoded bytes, but the archive digest below uses the raw
      // outer line.
      val payload = AppleWireJson.parse(payloadData)
      when (row.requiredText("kind")) {
        "manifest" -> {
          // The manifest must be the first line and appear only once.
          require(manifest == null && recordCount == 0) { "档案清单位置无效" }
          val manifestObject = payload.jsonObject
          require(manifestObject.requiredText("format") == "SoldeRa Team Archive") { "档案格式不受支持" }
          version = manifestObject.requiredInt("version")
          require(version in 1..2) { "档案版本不受支持" }
          // The recovery epoch is only checked for form; its value is not kept.
          uuid(manifestObject["recoveryEpoch"]); require(manifestObject.requiredText("snapshot").isNotEmpty()) { "档案快照标识缺失" }
          games = manifestObject.requiredArray("games").map { it.jsonObject }
          require(games.size <= 5000 && games.map { uuid(it["id"]) }.distinct().size == games.size) { "比赛清单无效" }
          games.forEach { game ->
            require(game.requiredInt("serverRevision") >= 0) { "比赛修订无效" }
            // purged implies deleted: purged true with deleted false fails.
            require(!game.requiredBoolean("purged") || game.requiredBoolean("deleted")) { "已清除比赛必须保留删除标记" }
          }
          val profile = manifestObject["profile"]?.jsonObject ?: error("缺少球队资料")
          uuid(profile["id"]); teamName = profile.requiredText("name")
          require(teamName.isNotBlank() && profile.requiredInt("revision") >= 0) { "球队资料无效" }
          profile.requiredText("shortName"); profile.requiredText("city")
          val players = profile.requiredArray("players").map { it.jsonObject }
          require(players.map { uuid(it["id"]) }.distinct().size == players.size) { "球队球员编号重复" }
          val sourceIds = players.map { uuid(it["sourceID"]) }
          require(sourceIds.distinct().size == sourceIds.size) { "球员来源编号重复" }
          players.forEach { player ->
            player.requiredText("chineseName"); player.requiredText("englishName")
            val numbers = player.requiredArray("numbers").map { item -> val value = item.jsonPrimitive; require(value.isString) { "球员背号须保留原文" }; value.content }
            // Accepts "00" or canonical 0 to 99, so "7" passes but "07", "100" and "-0" fail;
            // duplicate numbers fail.
            require(numbers.distinct().size == numbers.size && numbers.all { it == "00" || (it.toIntOrNull()?.let { number -> number in 0..<100 && number.toString() == it } == true) }) { "球员背号无效" }
            // Absent or null archived is allowed; otherwise it must be a bare boolean.
            player["archived"]?.takeUnless { it is JsonNull }?.let { value -> require(!value.jsonPrimitive.isString && value.jsonPrimitive.booleanOrNull != null) { "球员归档状态无效" } }
          }
          // These source IDs are the only valid targets for game player links.
          teamIds = sourceIds.toSet(); manifest = manifestObject
          // Hashing only after all checks pass, with the newline restored, so the digest covers
          // each accepted line as it appeared.
          digest.update(line); digest.update('\n'.code.toByte())
        }
        "game" -> {
          require(manifest != null && recordCount < games.size) { "比赛条目数量无效" }
          // recordCount pairs the nth game line with the nth manifest game, so stream order must
          // match manifest order.
          val entry = payload.jsonObject; val game = games[recordCount]
          require(uuid(entry["id"]) == uuid(game["id"]) && entry.requiredInt("serverRevision") == game.requiredInt("serverRevision") && entry.requiredBoolean("deleted") == game.requiredBoolean("deleted") && entry.requiredBoolean("purged") == game.requiredBoolean("purged")) { "比赛条目与清单不一致" }
          val body = entry["payload"]?.takeUnless { it is JsonNull }; val projection = entry["projection"]?.takeUnless { it is JsonNull }
          // A purged game carries neither payload nor projection; any other game needs both.
          require(if (entry.requiredBoolean("purged")) body == null && projection == null else body != null && projection != null) { "比赛内容不完整" }
          // Purged games are always deleted, so they never count as active.
          if (!entry.requiredBoolean("deleted")) activeCount++
          val links = entry.requiredArray("playerLinks").map { it.jsonObject }
          require(links.map { uuid(it["sourceID"]) }.distinct().size == links.size) { "球员映射重复" }
          require(links.all { uuid(it["targetID"]) in teamIds }) { "球员映射目标无效" }
          entry["historySourceID"]?.takeUnless { it is JsonNull }?.let(::uuid)
          body?.jsonObject?.let { stored ->
            AppleStoredGameValidation.validate(stored)
            val state = stored["state"]?.jsonObject ?: error("比赛状态缺失")
            // isHome decides which side of the stored state holds this team's players.
            val team = state[if (stored.requiredBoolean("isHome")) "homeTeam" else "awayTeam"]?.jsonObject ?: error("比赛球队缺失")
            val playerIds = team.requiredArray("players").map { uuid(it.jsonObject["id"]) }.toSet()
            // Each link's source must be a player on that side of the stored game.
            require(links.all { uuid(it["sourceID"]) in playerIds && uuid(it["targetID"]) in teamIds }) { "球员映射无效" }
          }
          // Entries are kept only for read, so inspect holds no game data in memory.
          if (retainRecords) records += entry
          recordCount++
          digest.update(line); digest.update('\n'.code.toByte())
        }
        "seal" -> {
          require(manifest != null && recordCount == games.size) { "档案未完整" }
          // The seal line itself is not hashed; digest() is called once because nothing may follow
          // the seal.
          require(payload.jsonPrimitive.isString && payload.jsonPrimitive.content == hex(digest.digest())) { "档案整体校验失败" }
          sealed = true
        }
        else -> error("档案条目类型不受支持")
      }
    }
    val raw = ByteArray(65536); var total = 0L
    while (true) {
      val count = input.read(raw); if (count < 0) break
      // Counts every byte read, newlines included, and stops as soon as the total passes 100 MB.
      total += count; require(total <= MAX_BYTES) { "档案超过 100 MB，请选择较小的档案" }
      for (index in 0 until count) {
        // A carriage return before the newline is not stripped and stays part of the line.
        if (raw[index] == '\n'.code.toByte()) { process(pending.toByteArray()); pending.reset() }
        else { require(pending.size() < MAX_LINE - 1) { "档案行过大" }; pending.write(raw[index].toInt()) }
      }
    }
    // Fails on an empty stream, a missing seal, or trailing bytes without a final newline.
    require(sealed && pending.size() == 0) { "档案不完整" }
    // A seal requires a manifest, so checkNotNull only guards the type; records is copied into a
    // read-only list.
    return AppleTeamArchive(checkNotNull(manifest) { "档案清单缺失" }, records.toList(), AppleTeamArchiveIntegrityResult(version, teamName, recordCount, activeCount))
  }
}
