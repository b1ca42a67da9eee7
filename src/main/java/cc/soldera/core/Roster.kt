/*
 * Turns pasted roster text into validated players: each non-blank line becomes one Player with a
 * fresh random id, and parse runs validate on every result, so any bad line aborts the whole list
 * with an IllegalArgumentException.
 */
package cc.soldera.core

import java.util.UUID

object Roster {
    fun parse(text: String): List<Player> =
        text.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toList()
            .also { require(it.size in 1..200) { "请填写 1–200 名球员，每行一位" } }
            .map { line ->
                val parts = line.split(',', '，').map(String::trim)
                require(parts.size in 2..3) { "名单格式：中文名,英文名,背号；英文名可省略，多个背号用 / 分隔" }
                val chinese = parts[0]
                // With only two fields the middle one is absent, so "A,7" gives an empty English
                // name and the jersey list [7].
                val english = if (parts.size == 3) parts[1] else ""
                val jerseyNumbers = parts.last().split('/').map(String::trim)
                Player(
                    id = UUID.randomUUID().toString(),
                    name = chinese.ifBlank { english },
                    number = jerseyNumbers.first(),
                    englishName = english,
                    jerseyNumbers = jerseyNumbers,
                    chineseName = chinese
                ).also(::validate)
            }

    fun validate(player: Player) {
        require(player.name.isNotBlank() || player.englishName.isNotBlank()) { "请填写中文或英文姓名" }
        require(player.jerseyNumbers.isNotEmpty() &&
            player.jerseyNumbers.distinct().size == player.jerseyNumbers.size &&
            player.jerseyNumbers.all {
                // Only canonical forms pass: "07" fails because 7 prints back as "7", while "00"
                // is allowed explicitly.
                it == "00" || it.toIntOrNull()?.let { n -> n in 0..99 && n.toString() == it } == true
            }) { "背号为 0–99 或 00，多个背号不能重复" }
        require(player.number == player.jerseyNumbers.first())
    }
}
