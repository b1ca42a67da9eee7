/*
 * Corrects a game's recorded command journal by replaying commands from a serialized checkpoint.
 * `draft` snapshots the journal up to the cursor. `insert` and `stateBefore` replay a draft
 * partway. `preview` replays the whole draft strictly and lists readable differences. `commit`
 * turns a successful preview into the new game plus a `HistoryRevision`, which `revertingDraft`
 * can later undo. All of these share `run`, which decodes the checkpoint, feeds each record
 * through `Session`, remaps substituted players, applies extra error credits and statistics
 * rulings, and turns the first failure into a conflict that names the failing record.
 */
package cc.soldera.core

import java.util.UUID

object History {
    /**
     * Maps a command kind to its display label, used for the change lines in `preview`. Pitch and
     * play commands prefer the title of their pitch or outcome, runner commands look up
     * `ScoringOptions.runnerEvents`, and an unknown kind gets a generic label.
     */
    fun title(command: Command): String = when (command.kind) {
        "pitch" -> command.pitch?.title ?: "投球"
        "play" -> command.outcome?.title ?: "击球"
        "hitByPitch" -> "触身球"
        "intentionalWalk" -> "故意保送"
        "runner" -> ScoringOptions.runnerEvents[command.runnerKind] ?: "跑垒"
        "batter" -> "代打"
        "pinchRunner" -> "代跑"
        "fielder" -> "守备换人"
        "pitcher" -> "换投"
        "lineup" -> "阵容调整"
        "endHalf" -> "结束半局"
        "finish" -> "结束比赛"
        "suspend" -> "比赛中断"
        "reopen" -> "恢复比赛"
        "clock" -> "比赛计时"
        "position" -> "守位互换"
        "note" -> "记录备注"
        else -> "比赛操作"
    }

    /**
     * These are the kinds whose validity depends on who is batting; a strict `run` checks the
     * batting slot or batter ID only for these.
     */
    private val batterCommands = setOf("pitch", "play", "illegal", "hitByPitch", "intentionalWalk", "foulBunt", "droppedThirdStrike", "batter")

    /**
     * The draft holds records rebuilt by a non-strict replay, with refreshed batter, bases and
     * context, rather than the raw journal. Records past the cursor are left out. A missing
     * checkpoint is built from the upgraded game.
     */
    fun draft(input: Game): CorrectionDraft {
        val game = MatchEngine.upgradeLegacy(input)
        val checkpoint = game.checkpoint ?: MatchEngine.checkpoint(game)
        val preview = run(game.copy(checkpoint = checkpoint), game.journal.take(game.cursor), game.cursor, strict = false)
        if (preview.canSave) {
            return CorrectionDraft(input.id, input.revision, checkpoint, preview.records)
        } else {
            throw IllegalStateException(preview.conflict ?: "原记录无法完整重放，请先核对资料")
        }
    }
    /**
     * `index` equal to the record count yields the state after every record; the replay is
     * non-strict, so context checks are skipped.
     */
    fun stateBefore(input: Game, draft: CorrectionDraft, index: Int): Game {
        require(index in 0..draft.records.size)
        return run(input.copy(checkpoint = draft.checkpoint), draft.records, index, strict = false).game
            ?: throw IllegalStateException("无法重放此处之前的记录")
    }
    /**
     * The new record captures batter, bases and context from the state just before `index`, so it
     * carries the situation of its new position; `inserted = true` also exempts it from strict
     * context checks in `run`.
     */
    fun insert(input: Game, draft: CorrectionDraft, index: Int, command: Command): CorrectionDraft {
        require(index in 0..draft.records.size)
        val before = stateBefore(input, draft, index)
        // Timestamp fallback order: the command's own time if positive, then the time of the
        // record now at `index`, then the last record's time plus one when appending, then the
        // clock. For example, inserting at index 3 with `at == 0` copies `records[3].command.at`.
        val moment = command.at.takeIf { it > 0 } ?: draft.records.getOrNull(index)?.command?.at ?: draft.records.lastOrNull()?.command?.at?.plus(1) ?: System.currentTimeMillis()
        val record = RecordedCommand(
            UUID.randomUUID().toString(),
            command.copy(at = moment),
            before.batter.id,
            before.bases,
            false,
            HistoryContext.capture(before),
            inserted = true
        )
        return draft.copy(records = draft.records.toMutableList().also { it.add(index, record) })
    }
    fun preview(input: Game, draft: CorrectionDraft): CorrectionPreview {
        // The draft was built against one game revision; if the game has been saved since, the
        // draft is rejected instead of replaying stale records.
        if (input.id != draft.gameID || input.revision != draft.baseRevision) {
            return CorrectionPreview(null, draft.records, emptyList(), conflict = "比赛已更新，请重新核对纠错草稿")
        }
        return try {
            // Players added by the draft are appended to the checkpoint's rosters, then
            // re-serialized with `MatchEngine.checkpoint`, so the replay starts with them present.
            // Added IDs must be unique among themselves and new to both rosters.
            val base = gameJson.decodeFromString<Game>(draft.checkpoint)
            val existing = (base.home.players + base.away.players).map { it.id }.toSet()
            val added = draft.addedHomePlayers + draft.addedAwayPlayers
            require(added.map { it.id }.distinct().size == added.size && added.none { it.id in existing }) { "补记球员身份重复" }
            base.home = base.home.copy(players = base.home.players + draft.addedHomePlayers)
            base.away = base.away.copy(players = base.away.players + draft.addedAwayPlayers)
            // A strict replay enables the per-record context checks and tells `Session` which
            // commands differ from the stored journal.
            val replay = run(input.copy(checkpoint = MatchEngine.checkpoint(base)), draft.records, draft.records.size, strict = true)
            // A null game means the replay hit a conflict; that preview, with its failing record
            // ID, is returned unchanged.
            val game = replay.game ?: return replay
            // A game that was final must still end under the corrected records.
            require(!input.isFinal || game.isFinal) { "原比赛已经结束，更正后的结束依据不成立，请核对结束记录" }
            // Clock, played date and end time are not produced by commands, so they are copied
            // from the current game; otherwise the replayed values would replace them.
            game.clockElapsedMs = input.clockElapsedMs; game.clockRunningSince = input.clockRunningSince; game.clockHasStarted = input.clockHasStarted
            game.playedAt = input.playedAt; game.playedTimeZoneID = input.playedTimeZoneID; game.dateRevisions = input.dateRevisions
            if (input.isFinal) game.endedAt = input.endedAt
            // Changes are found by comparing, by ID, the old journal up to its cursor with the
            // draft records; old IDs missing from the draft count as deletions.
            val old = input.journal.take(input.cursor); val oldIDs = old.map { it.id }.toSet()
            val changes = mutableListOf<String>()
            old.filter { it.id !in draft.records.map(RecordedCommand::id).toSet() }.forEach { changes += "删除记录：${title(it.command)}" }
            // Reordering is detected by comparing only the IDs present in both lists. Old `[a, b,
            // c]` against draft `[b, a]` gives `[b, a]` versus `[a, b]`, which is reported;
            // deleting `c` alone would leave both sides equal.
            val newOldOrder = draft.records.mapNotNull { it.id.takeIf(oldIDs::contains) }
            val oldOrder = old.mapNotNull { it.id.takeIf { id -> id in draft.records.map(RecordedCommand::id).toSet() } }
            if (newOldOrder != oldOrder) changes += "已调整记录顺序，后续局面将重新核对"
            if (added.isNotEmpty()) changes += "补全本场球员：${added.joinToString { it.name }}"
            // Each draft record is looked up across the whole input journal. An absent record
            // counts as added. A record is left out only when its command, additional errors and
            // statistics ruling are all unchanged and it is not marked `acceptContext`. Anything
            // else counts as a correction.
            draft.records.forEach { record ->
                val previous = input.journal.firstOrNull { it.id == record.id }
                when {
                    previous == null -> changes += "补记：${title(record.command)}"
                    previous.command == record.command && previous.additionalErrors == record.additionalErrors && previous.statisticsRuling == record.statisticsRuling && !record.acceptContext -> {}
                    else -> changes += "更正：${title(record.command)}"
                }
            }
            if (input.awayRuns != game.awayRuns || input.homeRuns != game.homeRuns) changes += "比分 ${input.awayRuns}:${input.homeRuns} → ${game.awayRuns}:${game.homeRuns}"
            (game.home.players + game.away.players).forEach { player ->
                val battingBefore = input.batting[player.id] ?: BattingLine(); val battingAfter = game.batting[player.id] ?: BattingLine()
                val pitchingBefore = input.pitching[player.id] ?: PitchingLine(); val pitchingAfter = game.pitching[player.id] ?: PitchingLine()
                val fieldingBefore = input.fielding[player.id] ?: FieldingLine(); val fieldingAfter = game.fielding[player.id] ?: FieldingLine()
                // Players missing from a stats map compare as empty lines, so only a real
                // difference is reported. Equality covers the whole line, but the message shows
                // only a few fields.
                val name = "${player.name} #${player.number}"
                if (battingBefore != battingAfter) changes += "$name：打击 PA ${battingBefore.plateAppearances}→${battingAfter.plateAppearances}，H ${battingBefore.hits}→${battingAfter.hits}，R ${battingBefore.runs}→${battingAfter.runs}，RBI ${battingBefore.runsBattedIn}→${battingAfter.runsBattedIn}"
                if (pitchingBefore != pitchingAfter) changes += "$name：投球 ${pitchingBefore.pitches}→${pitchingAfter.pitches}，失分 ${pitchingBefore.runs}→${pitchingAfter.runs}，自责分 ${pitchingBefore.earnedRuns}→${pitchingAfter.earnedRuns}"
                if (fieldingBefore != fieldingAfter) changes += "$name：守备 PO ${fieldingBefore.putouts}→${fieldingAfter.putouts}，A ${fieldingBefore.assists}→${fieldingAfter.assists}，E ${fieldingBefore.errors}→${fieldingAfter.errors}"
            }
            // The comparison uses `situation()`, while the message prints inning, half and count
            // from the corrected game.
            if (input.situation() != game.situation()) changes += "最终局面：${game.inning}局${if (game.isTop) "上" else "下"}，B ${game.balls} / S ${game.strikes} / O ${game.outs}"
            CorrectionPreview(game, replay.records, changes)
        } catch (error: IllegalArgumentException) {
            CorrectionPreview(null, draft.records, emptyList(), conflict = error.message)
        } catch (error: IllegalStateException) {
            CorrectionPreview(null, draft.records, emptyList(), conflict = error.message)
        }
    }

    fun commit(input: Game, draft: CorrectionDraft): Game {
        // A commit needs a non-blank reason, a preview without conflict and at least one listed
        // change.
        require(draft.reason.isNotBlank()) { "请填写纠错原因" }
        val result = preview(input, draft)
        if (!result.canSave) throw IllegalStateException(result.conflict ?: "纠错未完成")
        require(result.changes.isNotEmpty()) { "尚未修改记录" }
        val corrected = result.game!!
        // The revision stores the pre-correction checkpoint and records, plus the IDs of the
        // records that were applied. `revertingDraft` uses those IDs to tell apart records entered
        // after this correction.
        val revision = HistoryRevision(UUID.randomUUID().toString(), System.currentTimeMillis(), draft.reason.trim(), input.checkpoint ?: MatchEngine.checkpoint(input), input.journal.take(input.cursor), result.records.map(RecordedCommand::id).toSet(), result.changes)
        // The replayed records become the journal with the cursor at its end, and the correction
        // boundary is set to the same position.
        corrected.journal = result.records; corrected.cursor = result.records.size; corrected.correctionBoundary = corrected.cursor
        corrected.historyRevisions = input.historyRevisions + revision
        corrected.correctionRevisions = input.correctionRevisions + "${revision.at} · ${revision.reason}"
        // `validate` runs on the final object after every bookkeeping field is set.
        corrected.revision = input.revision + 1; corrected.updatedAt = revision.at; corrected.validate()
        return corrected
    }
    /**
     * Rebuilds the pre-correction records on the old checkpoint and keeps any records entered
     * after the latest correction, appended after them. The base revision is the current one, so
     * `preview` accepts the draft.
     */
    fun revertingDraft(input: Game): CorrectionDraft {
        val latest = input.historyRevisions.lastOrNull() ?: throw IllegalStateException("没有可撤回的更正")
        val newer = input.journal.take(input.cursor).filterNot { it.id in latest.appliedOperationIDs }
        return CorrectionDraft(input.id, input.revision, latest.previousCheckpoint, latest.previousRecords + newer, "撤回更正：${latest.reason}")
    }
    /**
     * A deep copy made by a JSON round trip, so the snapshot kept for a later cancellation is not
     * changed by further `Session` runs.
     */
    private fun copy(game: Game): Game = gameJson.decodeFromString(Game.serializer(), gameJson.encodeToString(Game.serializer(), game))

    /**
     * Replays the first `cursor` records from the checkpoint and appends the rest unchanged. On
     * the first `IllegalArgumentException` or `IllegalStateException` it returns a preview with a
     * null game, the input records and the failing record's ID.
     */
    internal fun run(input: Game, records: List<RecordedCommand>, cursor: Int, strict: Boolean): CorrectionPreview {
        val checkpoint = input.checkpoint ?: throw IllegalStateException("缺少可重放的检查点")
        var game = gameJson.decodeFromString<Game>(checkpoint)
        var pendingUndo: Game? = null
        val replacements = mutableMapOf<String, String>()
        val rebuilt = mutableListOf<RecordedCommand>()
        // This is filled only in strict mode. A record whose command differs from the stored one
        // with the same ID is flagged to `Session`, and so is an inserted record, since its lookup
        // is null.
        val previousCommands = if (strict) input.journal.associate { it.id to it.command } else emptyMap()
        // Points the replaced player, and everyone already mapped to them, at the substitute.
        fun replacement(original: String, substitute: String) {
            // Example: with `{a→b, b→b}`, `replacement(b, c)` yields `{a→c, b→c, c→c}`, so chains
            // always resolve in a single lookup.
            replacements.keys.toList().filter { replacements[it] == original }.forEach { replacements[it] = substitute }
            replacements[original] = substitute
            replacements[substitute] = substitute
        }
        records.take(cursor).forEachIndexed { index, record ->
            try {
                val context = record.context
                // Records that were inserted or marked `acceptContext` skip these checks. With a
                // stored context, inning and half must match, and batter commands must also keep
                // the same batting slot; without a context, batter commands fall back to the
                // batter ID.
                if (strict && !record.inserted && !record.acceptContext) {
                    if (context != null) {
                        check(context.inning == game.inning && context.isTop == game.isTop) { "原记录的局次已变化，请核对归属" }
                        if (record.command.kind in batterCommands) check(context.batterIndex == game.batterIndex) { "棒次发生变化，请核对实际打者" }
                    } else if (record.command.kind in batterCommands) {
                        check(record.batterID == game.batter.id) { "打者发生变化，请核对归属" }
                    }
                }
                // These snapshots are taken before `Session` changes the game; they bound the
                // error credits, RBI and earned runs below and become the rebuilt record's
                // context.
                val beforeContext = HistoryContext.capture(game)
                val beforeBatter = game.batter.id
                val beforeBases = game.bases
                val beforeHalf = game.isTop
                val beforeDefense = game.fieldingPositions.values.toSet()
                val beforeMembers = game.fieldingTeam.players.map { it.id }.toSet()
                val beforeRunners = game.battingTeam.players.map { it.id }.toSet()
                val beforeRuns = game.homeRuns + game.awayRuns
                val beforeRBI = (game.batting[game.batter.id]?.runsBattedIn ?: 0)
                val beforePitching = game.pitching.mapValues { it.value.copy() }
                // For a `pitcher` command, the player leaving the defense is the pitcher in place
                // before the command runs.
                var replacementSlot: String? = game.pitcher.id
                val originalCommand = record.command
                // Keep the state before this record when the next record cancels its result.
                val undoState = if (records.getOrNull(index + 1)?.command?.adjudication?.previousPlay == "cancel") copy(game) else null
                // A cancel rewinds to the copy taken before the previous record. `pendingUndo`
                // comes only from the immediately preceding record, so a cancel anywhere else
                // fails.
                if (originalCommand.kind == "adjudication" && originalCommand.adjudication?.previousPlay == "cancel") {
                    game = pendingUndo ?: throw IllegalStateException("没有可取消的上一结果")
                }
                // Origin 0 means the batter and is rebound to the current batter. Origin n means
                // base n, index n−1, where the recorded runner, after replacement mapping, must be
                // the runner now on that base.
                val command = originalCommand.copy(decisions = originalCommand.decisions?.map { decision ->
                    if (decision.origin == 0) decision.copy(playerID = game.batter.id)
                    else {
                        val player = replacements[decision.playerID] ?: decision.playerID
                        val runner = game.bases.getOrNull(decision.origin - 1)
                        check(runner == player) { "跑者与补记后的垒况不同，请修改跑垒决定" }
                        decision.copy(playerID = game.bases[decision.origin - 1]!!)
                    }
                })
                // Resolves a recorded player to whoever holds that batting slot now.
                val participant = fun(id: String): String {
                    val mapped = replacements[id] ?: id
                    val homeRoster = game.homeOrder ?: game.home.players.map(Player::id)
                    val awayRoster = game.awayOrder ?: game.away.players.map(Player::id)
                    // An ID still in a batting order, roster or defense, or any ID when there is
                    // no context, is returned as mapped. Otherwise its index in the stored order
                    // selects whoever holds that slot now. For example, stored `[p1, p2, p3]`
                    // against current `[p1, q, p3]` turns `p2` into `q`.
                    if (mapped in homeRoster || mapped in awayRoster || mapped in game.fieldingPositions.values || context == null) return mapped
                    context.homeOrder.indexOf(id).takeIf { it >= 0 }?.let { order ->
                        return (game.homeOrder ?: game.home.players.map(Player::id)).getOrElse(order) { mapped }
                    }
                    context.awayOrder.indexOf(id).takeIf { it >= 0 }?.let { order ->
                        return (game.awayOrder ?: game.away.players.map(Player::id)).getOrElse(order) { mapped }
                    }
                    return mapped
                }
                val commandParticipant = when (command.kind) {
                    "fielder", "position" -> command.copy(playerID = command.playerID?.let(participant))
                    else -> command
                }
                // Lineup IDs are moved slot by slot from the order at record time to the current
                // order. A player who keeps the position held at record time gets the mapped
                // player's current position, and two entries landing on one position are rejected.
                val correctedCommand = if (command.kind == "lineup" && context != null) {
                    val side = command.homeSide ?: throw IllegalStateException("请核对阵容所属球队")
                    val oldOrder = if (side) context.homeOrder else context.awayOrder
                    val currentOrder = (if (side) game.homeOrder else game.awayOrder) ?: throw IllegalStateException("缺少当时打序")
                    val oldDefense = if (side) context.homePositions else context.awayPositions
                    val currentDefense = (if (side) game.homePositions else game.awayPositions) ?: oldDefense
                    fun slot(id: String): String { val index = oldOrder.indexOf(id); return if (index >= 0) currentOrder.getOrNull(index) ?: id else id }
                    val newPositions = command.positions?.map { (position, playerID) -> val mapped = slot(playerID); val oldPosition = oldDefense.entries.firstOrNull { it.value == playerID }?.key; val newPosition = if (oldPosition != null && position == oldPosition) currentDefense.entries.firstOrNull { it.value == mapped }?.key ?: position else position; newPosition to mapped }
                    newPositions?.let { positions -> require(positions.map { it.first }.distinct().size == positions.size) { "补记影响此处守位，请重新核对阵容" } }
                    commandParticipant.copy(order = command.order?.map(::slot), positions = newPositions?.toMap(), playerID = command.playerID?.let(::slot), designatedHitterID = command.designatedHitterID?.let(::slot))
                } else commandParticipant
                val correctedForReplay = if (command.kind == "doubleSwitch") {
                    correctedCommand.copy(playerID = correctedCommand.playerID?.let(participant), secondPlayerID = correctedCommand.secondPlayerID?.let(participant))
                } else correctedCommand
                // This names the player leaving the field or slot. After the command runs, that
                // player is mapped to the incoming one, so later records naming the old ID
                // resolve. A pinch runner defaults to first base.
                val defenseAffected = when (command.kind) {
                    "pitcher" -> replacementSlot
                    "fielder" -> correctedForReplay.playerID
                    "batter" -> game.batter.id
                    "pinchRunner" -> game.bases.getOrNull((command.position ?: 1) - 1)
                    else -> null
                }
                // The last argument is true only in strict mode for commands that differ from the
                // stored journal.
                game = Session(game, correctedForReplay, record.id, strict && previousCommands[record.id] != record.command).run()
                if (command.kind == "doubleSwitch") { replacement(correctedForReplay.playerID!!, correctedForReplay.replacementID!!); replacement(correctedForReplay.secondPlayerID!!, correctedForReplay.secondReplacementID!!) }
                // For `fielder` commands the incoming player is `replacementID`; for the other
                // affected kinds it is `playerID`.
                val resolvedFielderReplacement = if (command.kind == "fielder") {
                    command.replacementID
                } else command.playerID
                // No mapping is made when a replaced pitcher is still on defense, for example
                // after moving to another position.
                if (defenseAffected != null && resolvedFielderReplacement != null && !(command.kind == "pitcher" && defenseAffected in game.fieldingPositions.values)) replacement(defenseAffected, resolvedFielderReplacement)
                // Extra errors must be 1–9 and charged to someone who was fielding before the
                // event. A top half means the home team was fielding, so home errors rise.
                record.additionalErrors.forEach { credit ->
                    require(credit.count in 1..9 && credit.playerID in beforeDefense) { "失误责任人必须在本事件时实际参与守备" }
                    game.fielding.getOrPut(credit.playerID) { FieldingLine() }.errors += credit.count
                    if (beforeHalf) game.homeErrors += credit.count else game.awayErrors += credit.count
                }
                record.statisticsRuling?.let { ruling ->
                    require(command.outcome !in listOf(Outcome.pending, Outcome.pendingOut, Outcome.other)) { "请先确认实际击球结果，再复核统计责任" }
                    // Eligible RBI equals the runs scored in this event, and the ruling sets RBI
                    // as the prior total plus the ruled value. For example, going from 3 runs to 5
                    // allows 0–2, and a ruling of 1 gives the batter the prior RBI plus 1.
                    val eligibleRBI = (game.awayRuns + game.homeRuns - beforeRuns).coerceAtLeast(0)
                    require(ruling.runsBattedIn in 0..eligibleRBI) { "打点不能超过本事件有效得分" }
                    game.batting.getOrPut(beforeBatter) { BattingLine() }.runsBattedIn = beforeRBI + ruling.runsBattedIn
                    ruling.earnedRuns.forEach { (pitcherID, earned) ->
                        val oldPitching = beforePitching[pitcherID] ?: PitchingLine()
                        val line = game.pitching.getOrPut(pitcherID) { PitchingLine() }
                        // Earned runs for each pitcher are capped by the runs charged to that
                        // pitcher during this event and are set relative to the prior total.
                        require(pitcherID in beforeMembers && earned in 0..(line.runs - oldPitching.runs).coerceAtLeast(0)) { "自责分超过该投手本事件失分" }
                        line.earnedRuns = oldPitching.earnedRuns + earned
                    }
                    require(ruling.unearnedRunnerIDs.all { it in beforeRunners }) { "非自责跑者必须属于当时进攻方" }
                    game.unearnedRunnerIDs += ruling.unearnedRunnerIDs
                }
                // An edited or inserted record involving an error but with no statistics ruling
                // marks the game and its latest entry as incomplete.
                if ((record.edited || record.inserted) && (command.outcome == Outcome.error || record.additionalErrors.isNotEmpty()) && record.statisticsRuling == null) {
                    game.statisticsIncomplete = true
                    game.entries = game.entries.dropLast(1) + game.entries.last().copy(incomplete = true)
                }
                // The rebuilt record keeps the original command but takes the batter, bases and
                // context captured in this replay, so later strict replays check against them.
                rebuilt += record.copy(record.id, record.command, beforeBatter, beforeBases, false, beforeContext)
                pendingUndo = undoState
            } catch (error: IllegalArgumentException) {
                return CorrectionPreview(null, records, emptyList(), record.id, error.message)
            } catch (error: IllegalStateException) {
                return CorrectionPreview(null, records, emptyList(), record.id, error.message)
            }
        }
        // Fields not produced by commands are restored from the input, the unreplayed tail is
        // appended after the rebuilt records, and the revision is set to one above the input's.
        game.checkpoint = input.checkpoint; game.journal = rebuilt + records.drop(cursor); game.cursor = cursor
        game.openingPitchRecorded = game.openingPitchRecorded || input.openingPitchRecorded
        game.historyRevisions = input.historyRevisions; game.correctionRevisions = input.correctionRevisions
        game.correctionBoundary = input.correctionBoundary
        game.postgameSharingChoice = input.postgameSharingChoice
        game.revision = input.revision + 1; game.validate()
        return CorrectionPreview(game, game.journal, emptyList())
    }
}
