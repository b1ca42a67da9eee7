/*
 * Turns recorded games into report summaries, readable pitch-by-pitch text and per-game player
 * statistics. scope summarizes a list of games. textAppearance builds one appearance's lines from
 * eventDescription and textAppearancePlayer, carrying the current pitcher from entry to entry so
 * each change is printed once. gameParticipants picks one team's players who took part and gives
 * each a fresh statistics line for that single game.
 */
package cc.soldera.core

object ReportStatisticsProjection {
    /**
     * A game with both incomplete flags set is counted once; an empty list gives coachPitchOnly
     * false, because all alone would be true.
     */
    fun scope(games: List<Game>): ReportStatisticsScope {
        return ReportStatisticsScope(
            incompleteGames = games.count { it.statisticsIncomplete || it.incompletePrefix },
            pendingRecords = games.sumOf { game -> game.entries.count { it.incomplete } },
            coachPitchOnly = games.isNotEmpty() && games.all { it.rules.mode == GameMode.coachPitch },
        )
    }

    /**
     * An empty review note is treated as absent. For example, text "X", incomplete, note "N" and
     * textOnly give "X（待确认）（复核：N）", while without textOnly the note goes on its own line.
     */
    fun eventDescription(event: PitchEntry, textOnly: Boolean = false): String =
        event.reviewNote?.ifEmpty { null }.let { reviewNote ->
            event.text + (if (event.incomplete) "（待确认）" else "") + reviewNote?.let {
                if (textOnly) "（复核：$it）" else "\n复核：$it"
            }.orEmpty()
        }

    private fun textAppearancePlayer(game: Game, id: String?): String {
        // 按两队名单解析球员；名单中找不到时显示为历史球员。
        if (id == null) return "未记录"
        val player = (game.home.players + game.away.players).firstOrNull { it.id == id } ?: return "历史球员"
        // With jersey numbers [7, 17] this gives "#7 / #17 name"; an empty list falls back to the
        // single number.
        val numbers = player.jerseyNumbers.ifEmpty { listOf(player.number) }
        return "${numbers.joinToString(" / ") { "#$it" }} ${player.name}"
    }

    /**
     * Only the inning and half are compared, so a situation from another half-inning never
     * triggers a pitcher-change line.
     */
    private fun textAppearanceBelongsToAppearance(
        appearance: ProjectedAppearance,
        situation: Situation,
    ): Boolean = situation.inning == appearance.inning && situation.isTop == appearance.isTop

    fun textAppearance(game: Game, appearance: ProjectedAppearance): List<String> {
        val coachPitch = game.rules.mode == GameMode.coachPitch
        // Starts from the pitcher before the first event; if there is none, the header reads as
        // unrecorded.
        var activePitcher = appearance.events.firstOrNull()?.before?.pitcherID
        return buildList {
            add(if (coachPitch) "投手不适用（教练投手）" else "投手：${textAppearancePlayer(game, activePitcher)}")
            appearance.events.forEach { entry ->
                val before = entry.before
                val after = entry.after
                // 事件开始前投手已与当前记录不同时，先输出一行换人。
                if (!coachPitch && before != null &&
                    textAppearanceBelongsToAppearance(appearance, before) &&
                    before.pitcherID != activePitcher
                ) {
                    add("投手：${textAppearancePlayer(game, activePitcher)} → ${textAppearancePlayer(game, before.pitcherID)}")
                    activePitcher = before.pitcherID
                }
                var line = eventDescription(entry, textOnly = true)
                // A change within one event needs both situations in this half-inning, so a side
                // change at the end of the inning is not reported as a pitching change.
                if (
                    !coachPitch &&
                    before != null &&
                    after != null &&
                    textAppearanceBelongsToAppearance(appearance, before) &&
                    textAppearanceBelongsToAppearance(appearance, after) &&
                    before.pitcherID != after.pitcherID
                ) {
                    // 事件内发生的换人附在该事件描述之后。
                    line += "（投手：${textAppearancePlayer(game, before.pitcherID)} → ${textAppearancePlayer(game, after.pitcherID)}）"
                    // Updating here stops the next entry's before-check from printing the same
                    // change again.
                    activePitcher = after.pitcherID
                }
                add(line)
            }
        }
    }

    fun gameParticipants(game: Game, teamID: String): List<SeasonPlayerStatistics> {
        val isHome = when (teamID) {
            game.home.id -> true
            game.away.id -> false
            else -> throw IllegalArgumentException("球队不属于这场比赛")
        }
        val team = if (isHome) game.home else game.away
        // Without a recorded batting order, roster order is used.
        val order = (if (isHome) game.homeOrder else game.awayOrder) ?: team.players.map { it.id }
        val positions = if (isHome) game.homePositions else game.awayPositions
        // Without recorded positions, the first rules.fielders roster players count as having
        // taken part.
        val fallbackPositions = positions?.values ?: team.players.take(game.rules.fielders).map { it.id }

        val participatingIds = game.batting.keys + game.pitching.keys + game.fielding.keys +
            game.exitedPlayers + fallbackPositions
        // Batting order comes first, then other participants in roster order; distinct keeps the
        // first occurrence, and ids not on this roster are dropped below.
        val displayIds = (order + team.players.filter { it.id in participatingIds }.map { it.id }).distinct()
        val players = team.players.associateBy { it.id }
        return displayIds.mapNotNull { id ->
            val player = players[id] ?: return@mapNotNull null
            SeasonPlayerStatistics(
                player = player,
                currentRoster = true,
                games = 1,
                batting = game.batting[id]?.copy() ?: BattingLine(),
                pitching = if (game.rules.mode == GameMode.coachPitch) PitchingLine() else game.pitching[id]?.copy() ?: PitchingLine(),
                fielding = game.fielding[id]?.copy() ?: FieldingLine(),
            )
        }
    }
}
