/*
 * Builds a JSON snapshot of a game for a text live feed, under schema 1. create first validates
 * the game. It then works out the current appearance and whether play has started, and from those
 * assembles the scoreboard, the count, the bases, the rules, the clock, the batter stats, the next
 * batters and one entry per appearance. createSide builds each team's block, person and
 * situationValue render players and counts, and endReason turns end codes into labels. Text fields
 * are cut to fixed lengths with take, failed checks throw, and nothing is kept between calls.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object LiveProjection {
  fun create(game: Game): JsonObject {
    // Practice games, scheduled games and revisions outside 0..100000 are rejected with an
    // IllegalArgumentException that carries the message.
    require(!game.practice && !game.isScheduled && game.revision in 0..100_000) {
      "本场暂不能生成文字直播资料"
    }
    // A final game must carry an end time, or this require throws.
    require(!game.isFinal || game.endedAt != null)
    // Both rosters are indexed by ID; if an ID is on both teams, associateBy keeps the away player
    // because it comes later.
    val players = (game.home.players + game.away.players).associateBy { it.id }
    val appearances = AppearanceProjection.build(game)
    // The current appearance is the last one that is neither complete nor interrupted, but there
    // is none once the game is final or a half has ended and awaits a decision.
    var currentAppearance = appearances.lastOrNull { !it.complete && !it.interrupted }
      ?.takeUnless { game.isFinal || game.halfEndedAwaitingDecision }
    // Play counts as started on any explicit start signal, or when the state differs from a fresh
    // game: an out, an occupied base, any run or hit, a count away from the rule's initial count,
    // or any recorded plate appearance.
    val hasStarted = game.startedAt != null || game.clockHasStarted ||
      game.openingPitchRecorded ||
      !(game.inning <= 1 && game.isTop && game.outs <= 0 &&
        game.bases.none { it != null } &&
        game.homeRuns + game.awayRuns + game.homeHits + game.awayHits <= 0 &&
        game.balls == game.rules.initialBalls && game.strikes == game.rules.initialStrikes &&
        game.batting.values.none { it.plateAppearances > 0 })
    return buildJsonObject {
      put("schema", 1); put("gameID", game.id); put("revision", game.revision)
      put("mode", game.rules.mode.name)
      put("isFinal", game.isFinal); put("endedAt", game.endedAt)
      put("inning", game.inning); put("isTop", game.isTop)
      put("balls", game.balls); put("strikes", game.strikes); put("outs", game.outs)
      put("home", createSide(game, hasStarted, players, true))
      put("away", createSide(game, hasStarted, players, false))
      put("batter", person(game.batter)); put("pitcher", person(game.pitcher))
      // The current batter's one-based slot in the order; null once the game is final.
      put("batterOrder", if (game.isFinal) JsonNull else JsonPrimitive(game.batterIndex + 1))
      // Coach-pitch games report no pitch count; other games report the current pitcher's total,
      // or 0 when that pitcher has no pitching line.
      put("pitchCount", if (game.rules.mode == GameMode.coachPitch) JsonNull else
        JsonPrimitive(game.pitching[game.pitcher.id]?.pitches ?: 0)
      )
      put("appearancePitchCount", game.appearancePitches)
      put(
        "pitchLimit",
        if (game.rules.mode == GameMode.coachPitch) JsonPrimitive(game.rules.coachPitchLimit)
        else JsonNull
      )
      // Only occupied bases are listed, and index 0 becomes base 1; getValue throws if a runner ID
      // is in neither roster.
      put("bases", buildJsonArray {
        game.bases.forEachIndexed { i, id -> id?.let {
          add(buildJsonObject { put("base", i + 1); put("player", person(players.getValue(it))) })
        } }
      })
      put("currentAppearanceID", currentAppearance?.id)
      put(
        "notice",
        (fun(): String {
          val statusText =
            if (game.isFinal) endReason(game.endReason)
            else when (game.pendingDecision) {
              "regulationHalf" -> "半局／终场确认"
              "walkOff" -> "再见分确认"
              "runLimit" -> "半局得分上限确认"
              else -> ""
            }
          return statusText + if (game.statisticsIncomplete) " · 过程或责任待确认，统计可能不完整" else ""
        })().take(500)
      )
      put("hasStarted", hasStarted)
      put("rules", buildJsonObject {
        put("scheduledInnings", game.rules.innings)
        game.rules.halfRunLimit?.let { put("halfInningRunLimit", it) }
        game.rules.timeLimitMinutes?.let { put("timeLimitMinutes", it) }
        // Only slow-pitch games get the format, the initial count and the foul policy;
        // fieldersCount and rulesVersion are written as fixed literals, not read from game.rules.
        if (game.rules.mode == GameMode.slowPitch) {
          put("competitionFormat", if (game.rules.timed) "timed" else "innings")
          game.rules.inningsLimit?.let { put("inningsLimit", it) }
          put("initialBalls", game.rules.initialBalls)
          put("initialStrikes", game.rules.initialStrikes)
          put(
            "twoStrikeFoulPolicy",
            if (game.rules.oneExtraFoul) "oneExtraFoul" else "outImmediately"
          )
          put("fieldersCount", 10)
          put("rulesVersion", 2)
          put("extraFoulUsed", game.extraFoulUsed)
        }
      })
      put("clock", buildJsonObject {
        game.startedAt?.let { put("startedAt", it) }
        game.clockRunningSince?.let { put("runningSince", it) }
        put(
          "elapsedSeconds",
          game.clockElapsedMs.coerceAtLeast(0) / 1_000.0
        )
      })
      put(
        "batterStats",
        if (game.isFinal) JsonNull else buildJsonObject {
          // A batter with no line yet falls back to a default BattingLine.
          val line = game.batting[game.batter.id] ?: BattingLine()
          put("atBats", line.atBats); put("hits", line.hits)
          put("isComplete", !game.statisticsIncomplete)
        }
      )
      put("nextBatters", buildJsonArray {
        // The next two batters wrap around the order: with nine batters and batterIndex 8, the
        // indexes are 0 and 1, shown as orders 1 and 2. An empty order makes the modulo throw.
        if (!game.isFinal) (1..2).forEach { offset ->
          val i = (game.batterIndex + offset) % game.battingOrder.size
          add(buildJsonObject { put("player", person(players.getValue(game.battingOrder[i]))); put("order", i + 1) })
        }
      })
      put("entries", buildJsonArray {
        // 已收官版不展示没有任何事件的打席。
        appearances.filter { !game.isFinal || it.events.isNotEmpty() }.forEach { appearance ->
          require(appearance.id.length <= 50 && appearance.events.size <= 2_000) {
            "比赛过程超过当前直播容量，本机记录已保留"
          }
          val player = players[appearance.batterID]; val event = appearance.events.lastOrNull()
          val isCurrent = appearance.id == currentAppearance?.id
          val needsReview = appearance.events.any(PitchEntry::incomplete)
          add(buildJsonObject {
            put("id", appearance.id); put("appearanceID", appearance.id)
            put("inning", appearance.inning); put("isTop", appearance.isTop)
            // The label is the last event's notation, or a placeholder when there is no event or
            // the notation is blank, capped at 100 characters.
            put("kind", "appearance"); put("label", (event?.notation?.ifBlank { "打席" } ?: "打席").take(100))
            // In a final game, an unfinished appearance is shown as interrupted even when it is
            // not flagged as interrupted.
            val interrupted = appearance.interrupted || (game.isFinal && !appearance.complete)
            put(
              "summary",
              (when {
                interrupted -> "${player?.name ?: "打者"}：打席未完成，因换边或终场中断"
                event != null -> event.text
                else -> "${player?.name ?: "打者"}准备打击"
              }).take(1_000)
            )
            put("player", player?.let { person(it) } ?: JsonNull)
            put(
              "status",
              when {
                needsReview -> "review"
                interrupted -> "interrupted"
                appearance.complete -> "completed"
                else -> "current"
              }
            )
            if (isCurrent) put("order", game.batterIndex + 1)
            // The current appearance shows the live game situation; other appearances show the
            // state after their last event, or no situation when they have no events.
            val situation = if (isCurrent) game.situation() else event?.after
            situation?.let { put("situation", situationValue(it, appearance.inning, appearance.isTop)) }
            put("details", buildJsonArray {
              appearance.events.forEach { item ->
                add(buildJsonObject {
                  put("id", item.id)
                  put(
                    "text",
                    (item.text + if (item.reviewedAt != null) "（已复核修订）" else "").take(1_000)
                  )
                  item.after?.let { put("situation", situationValue(it, item.inning, item.isTop)) }
                })
              }
            })
          })
        }
      })
    }
  }

  private fun person(player: Player) = buildJsonObject {
    put("id", player.id); put("name", player.name.take(200)); put("number", player.number.take(20))
  }

  private fun situationValue(situation: Situation, inning: Int, top: Boolean) = buildJsonObject {
    // A situation is treated as a finished half once it has three outs or has moved to another
    // inning or half than the one it is rendered under; in that case no bases are listed.
    val halfEnded = situation.outs >= 3 || situation.inning != inning || situation.isTop != top
    put("balls", situation.balls); put("strikes", situation.strikes)
    put("outs", situation.outs); put("halfEnded", halfEnded)
    put("bases", buildJsonArray {
      if (!halfEnded) situation.bases.forEachIndexed { i, held -> if (held != null) add(i + 1) }
    })
  }

  private fun createSide(
    game: Game,
    hasStarted: Boolean,
    players: Map<String, Player>,
    home: Boolean
  ): JsonObject {
    val team = if (home) game.home else game.away
    // With no stored order, roster order is used; with no role-keyed positions, the first
    // rules.fielders batters are taken as fielders, and otherwise fielders follow the sorted role
    // keys.
    val battingOrder = (if (home) game.homeOrder else game.awayOrder)
      ?: team.players.map(Player::id)
    val positionsByRole = if (home) game.homePositions else game.awayPositions
    val fieldingOrder = positionsByRole?.toSortedMap()?.values?.toList()
      ?: battingOrder.take(game.rules.fielders)
    val dh = if (home) game.homeDesignatedHitterID else game.awayDesignatedHitterID
    val runs = if (home) game.homeRunsByInning else game.awayRunsByInning
    // Timed games hide later innings unless they hold runs: with inning 3 and runs [1,0,0,2,0],
    // indexOfLast gives 3, max(3,4) is 4, so four innings show.
    val visibleRuns = if (game.rules.timed) {
      runs.take(maxOf(game.inning, (runs.indexOfLast { it > 0 } + 1)))
    } else runs

    return buildJsonObject {
      put("name", team.name.take(200))
      put("shortName", team.shortName.take(200))
      put("runs", if (home) game.homeRuns else game.awayRuns)
      put("hits", if (home) game.homeHits else game.awayHits)
      put("errors", if (home) game.homeErrors else game.awayErrors)
      put("innings", buildJsonArray { visibleRuns.forEach { add(it) } })
      put("playedInnings", buildJsonArray {
        visibleRuns.forEachIndexed { offset, runValue ->
          val inningNumber = offset + 1
          // Half-innings are numbered from 0, with top halves (away) even and bottom halves (home)
          // odd; home in inning 2 is slot 3, which is the current slot during the bottom of inning
          // 2.
          val slot = offset * 2 + if (home) 1 else 0
          val current = (game.inning - 1) * 2 + if (game.isTop) 0 else 1
          val played = when {
            !hasStarted -> false
            slot < current -> true
            // While the game is live, the current half always counts as played. In a final game it
            // counts only if it has an event of a listed kind, is the top of the first after an
            // official start, or scored runs.
            slot == current -> when {
              // 终场时当前半局只有真实记录过的比赛事件或正式开球才算已打。
              !game.isFinal -> true
              game.entries.any {
                it.inning == inningNumber && it.isTop != home && it.kind in
                  setOf("pitch", "play", "runner", "hitByPitch", "foulBunt", "violation", "adjudication")
              } -> true
              offset == 0 && !home && game.startedAt != null -> true
              else -> runValue > 0
            }
            else -> runValue > 0
          }
          add(played)
        }
      })
      put("lineup", buildJsonArray {
        (battingOrder + fieldingOrder.filter { it !in battingOrder }).distinct().forEach { playerID ->
          val player = players[playerID]
            ?: error("阵容球员资料不完整")
          add(buildJsonObject {
            put("player", person(player))
            battingOrder.indexOf(playerID).takeIf { it >= 0 }?.let { put("order", it + 1) }
            // The position comes from the role-keyed map when exactly one role holds this player;
            // otherwise it falls back to the player's own position.
            val position = positionsByRole
              ?.entries
              ?.singleOrNull { it.value == playerID }
              ?.key
              ?: player.position
            // DH takes precedence, then non-fielders are labelled as hitters only; anyone else has
            // their position index mapped to a name, and an index outside the list gives the
            // pending label.
            put("position", when {
              playerID == dh -> "DH"
              playerID !in fieldingOrder -> "打击"
              else -> listOf("", "投手", "捕手", "一垒手", "二垒手", "三垒手", "游击手", "左外野手", "中外野手", "右外野手", "自由人")
                .getOrElse(position) { "待确认" }
            })
          })
        }
      })
      (if (home) game.homePitcherID else game.awayPitcherID)?.let { put("pitcherID", it) }
    }
  }

  /**
   * A null or unknown reason code falls back to a generic game-over label.
   */
  private fun endReason(reason: String?): String = mapOf(
    "regulation" to "规定局数完成",
    "walkOff" to "再见分结束",
    "timeLimit" to "时间限制结束",
    "mercyRule" to "提前结束规则",
    "forfeit" to "弃权结束",
    "weather" to "天气或场地原因",
    "suspended" to "比赛中断",
    "scorerDecision" to "记录员结束记录"
  )[reason] ?: "比赛结束"
}
