/*
 * Runs one command against a game. While scheduled setup is pending, only a "schedule" command is
 * accepted: it sets the time and time zone and raises the revision by one. Otherwise the match
 * engine applies the command.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import java.time.ZoneId

internal suspend fun command(game: Game, command: Command, operationID: String): Game {
    if (game.scheduledSetupPending) {
        require(command.kind == "schedule") { "请先完成比赛赛前设置" }
        val scheduledAt = requireNotNull(command.dateMillis) { "请填写预告时间" }
        // A missing date has already failed with its own message, so this only rejects zero or
        // negative times.
        require(scheduledAt > 0)
        // Throws for an unknown time zone ID.
        ZoneId.of(command.timeZoneID)
        // The copy is validated before it is returned, so an invalid schedule throws instead of
        // producing an update.
        val updated = game.copy(
            scheduledAt = scheduledAt,
            playedTimeZoneID = command.timeZoneID,
            revision = game.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
        updated.validate()
        return updated
    }
    return MatchEngine.apply(game, command, operationID)
}
