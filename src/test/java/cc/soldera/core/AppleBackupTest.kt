/*
 * Tests the Apple-format backups, covering roster backup inspection, replaying an exported game,
 * appending a pitch with a lineage check, and a team archive's overall seal. Fixtures use UUIDs
 * built from two numbers so that ids are predictable. Games are replayed through MatchEngine with
 * timestamps and operation ids derived from the journal size. Damaged input is made by rewriting
 * one JSON key, and each refusal is checked by its IllegalArgumentException message.
 */
package cc.soldera.core

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppleBackupTest {
    /**
     * The two numbers become the UUID's high and low bits, so id(0, 1) is
     * "00000000-0000-0000-0000-000000000001".
     */
    private fun id(a: Int, b: Int) = UUID(a.toLong(), b.toLong()).toString()
    private val home = Team(id(0, 1), "主队", (1..9).map { Player(id(1, it), "主$it", "$it") })
    private val away = Team(id(0, 2), "客队", (1..9).map { Player(id(2, it), "客$it", "$it") }, isOpponent = true)
    /**
     * This is the fixed base timestamp in milliseconds for every command and for the game's
     * createdAt.
     */
    private val start = 1_700_000_000_000L

    private fun failure(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    private fun pitch(action: PitchAction) = Command("pitch", pitch = action)

    /**
     * Each command is stamped from the current journal size, so with 2 journal entries the next
     * command gets start + 3_000 and the id id(8, 2).
     */
    private fun play(game: Game, vararg commands: Command) = commands.fold(game) { current, command ->
        MatchEngine.apply(current, command.copy(at = start + 1_000L * (current.journal.size + 1)), id(8, current.journal.size))
    }

    private fun game(vararg commands: Command) = play(MatchFactory.create(id(9, 9), home, away, Rules(), home.id).apply { createdAt = start }, *commands)

    /**
     * One top-level key is replaced or added: an Int is written as a JSON number and anything else
     * as a string.
     */
    private fun edit(bytes: ByteArray, key: String, value: Any) = JsonObject(
        AppleWireJson.parse(bytes).jsonObject + (key to if (value is Int) JsonPrimitive(value) else JsonPrimitive(value.toString())),
    ).toString().toByteArray()

    @Test
    fun inspectAcceptsRosterBackupAndRefusesDamage() {
        val bytes = AppleRosterBackup.encode(listOf(home, away), emptyList(), home.id, start)
        val inspection = AppleBackupEnvelope.inspect(bytes)
        // The expected values are version 7, one team, one opponent and no games.
        assertEquals(listOf(7, 1, 1, 0), listOf(inspection.version, inspection.teamCount, inspection.opponentCount, inspection.gameCount))
        assertEquals(listOf(home.id, away.id), AppleRosterBackup.decode(inspection).map { it.id })
        // A checksum that no longer matches the content is refused with a message saying existing
        // data was not modified.
        assertEquals("备份校验失败，原有数据未修改", failure { AppleBackupEnvelope.inspect(edit(bytes, "checksum", "0".repeat(64))) })
        // Version 8 is refused.
        assertEquals("备份版本不受支持", failure { AppleBackupEnvelope.inspect(edit(bytes, "version", 8)) })
    }

    @Test
    fun exportedGameReplaysToSameScoreAndCount() {
        // A walk, a two-run homer, then a 1-1 count: pitches, the play and the later pitches each take their own writer.
        val walked = game(*Array(4) { pitch(PitchAction.ball) })
        // The play's runner decisions come from MatchEngine.suggested on the walked game.
        val played = play(walked, Command("play", outcome = Outcome.homeRun, decisions = MatchEngine.suggested(walked, Outcome.homeRun)), pitch(PitchAction.calledStrike), pitch(PitchAction.ball))
        val imported = AppleSourceBackup.prepare(AppleNativePitchExport.encodeStandardHistory(played)).games().single()
        fun score(g: Game) = listOf(g.homeRunsByInning, g.awayRunsByInning, g.balls, g.strikes, g.outs, g.bases, g.batting)
        assertEquals(score(played), score(imported))
        // The walk and the homer give the away side two runs, followed by a 1-1 count.
        assertEquals(listOf(2, 1, 1), listOf(imported.awayRuns, imported.balls, imported.strikes))
    }

    @Test
    fun appendedPitchKeepsLineageValid() {
        val original = AppleNativePitchExport.encode(game(pitch(PitchAction.swingingStrike)))
        // A ball is appended to game id(9, 9) with operation id id(7, 1) at start + 5_000, and the
        // result is exported.
        val appended = AppleSourceBackup.prepare(original).appendPitch(id(9, 9), PitchAction.ball, id(7, 1), start + 5_000).export()
        val checked = AppleSourceBackup.validateLineage(original, appended).games().single()
        // The earlier swinging strike plus the appended ball give one ball, one strike and two
        // journal entries.
        assertEquals(listOf(1, 1, 2), listOf(checked.balls, checked.strikes, checked.journal.size))
        // Rewriting createdAt in the original breaks the lineage check.
        assertEquals("未续记的来源文件被重新编码或改写", failure { AppleSourceBackup.validateLineage(original, edit(original, "createdAt", 1)) })
    }

    @Test
    fun teamArchiveWithBrokenSealIsRefused() {
        val digest = MessageDigest.getInstance("SHA-256")
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        // Each line is a JSON object holding a kind, the Base64 payload and the SHA-256 hex of the
        // raw payload bytes.
        fun line(kind: String, payload: String) = payload.toByteArray().let {
            """{"kind":"$kind","payload":"${Base64.getEncoder().encodeToString(it)}","checksum":"${hex(digest.digest(it))}"}"""
        }
        val player = """{"id":"${id(3, 1)}","sourceID":"${id(1, 1)}","chineseName":"主1","englishName":"","numbers":["1"]}"""
        val manifest = line("manifest", """{"format":"SoldeRa Team Archive","version":2,"recoveryEpoch":"${id(4, 1)}","snapshot":"s1","games":[],""" +
            """"profile":{"id":"${id(0, 1)}","name":"主队","revision":1,"shortName":"主队","city":"","players":[$player]}}""")
        // The archive is the manifest line followed by a seal line whose payload is the seal as a
        // JSON string.
        fun archive(seal: String) = "$manifest\n${line("seal", "\"$seal\"")}\n".toByteArray()
        // The valid seal is the SHA-256 hex of the manifest line, including its trailing newline.
        val good = archive(hex(digest.digest("$manifest\n".toByteArray())))
        assertEquals(AppleTeamArchiveIntegrityResult(2, "主队", 0, 0), AppleTeamArchiveIntegrity.inspect(ByteArrayInputStream(good)))
        // A seal that does not match the manifest fails with the archive-wide check message.
        assertEquals("档案整体校验失败", failure { AppleTeamArchiveIntegrity.inspect(ByteArrayInputStream(archive("0".repeat(64)))) })
    }
}
