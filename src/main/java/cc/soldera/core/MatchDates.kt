/*
 * Resolves a game's best available epoch-millis timestamp into its recorded time zone for a year
 * or display label; label checks the timestamp before the zone, so a missing time and an
 * unrecognized zone get different messages.
 */
package cc.soldera.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object MatchDates {
    private val labelFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    /**
     * Takes the first non-null of playedAt, startedAt and scheduledAt, and uses createdAt only
     * when it is positive.
     */
    fun effectivePlayedAt(game: Game): Long? =
        game.playedAt ?: game.startedAt ?: game.scheduledAt ?: game.createdAt.takeIf { it > 0 }

    fun localPlayedAt(game: Game): ZonedDateTime? {
        val timestamp = effectivePlayedAt(game) ?: return null
        return runCatching {
            // ZoneId.of throws on an unrecognized zone ID, and runCatching turns that into null.
            Instant.ofEpochMilli(timestamp).atZone(ZoneId.of(game.playedTimeZoneID))
        }.getOrNull()
    }

    fun year(game: Game): Int? = localPlayedAt(game)?.year

    fun label(game: Game): String {
        if (effectivePlayedAt(game) == null) return "比赛时间未记录"
        val local = localPlayedAt(game) ?: return "比赛时区未识别 · ${game.playedTimeZoneID}"
        return "${local.format(labelFormat)} · ${local.zone.id}"
    }
}
