/*
 * Applies scoring commands to a game and keeps an undo/redo journal of them. The checkpoint is a
 * serialized snapshot of the game with its history fields cleared. Undo, redo, stateBefore and
 * cancel/review commands all rebuild state by replaying the journal up to a cursor through
 * History.run. Journal records at or past the cursor stay stored until apply adds a new command,
 * which cuts them off. The suggestion helpers build Decision lists of base origins and
 * destinations. In those lists 4 means the runner scores and -1 means the runner is out.
 */
package cc.soldera.core

import java.util.UUID

object MatchEngine {
    fun apply(input: Game, command: Command, id: String = UUID.randomUUID().toString()): Game {
        require(!input.scheduledSetupPending) { "请先完成预告比赛的名单、规则和阵容设置" }
        // The id must be unused in both the journal and the legacy entries, so passing an id twice
        // is rejected rather than recorded twice.
        require(id.isNotBlank() && input.journal.none { it.id == id } && input.entries.none { it.id == id }) { "重复操作" }
        // A zero timestamp means the command has no time yet, so it takes the current wall-clock
        // time.
        val stamped = if (command.at == 0L) command.copy(at = System.currentTimeMillis()) else command
        // The first apply captures the pre-history snapshot, and later calls carry it forward
        // unchanged.
        val checkpoint = input.checkpoint ?: this.checkpoint(input)
        val origin = when {
            stamped.kind == "adjudication" && stamped.adjudication?.previousPlay == "cancel" -> {
                require(input.cursor > 0) { "没有可以取消的上一结果" }
                // Cancelling the previous result replays one record short of the cursor and then
                // applies the new command on top.
                replay(input, input.journal, input.cursor - 1)
            }
            stamped.kind == "review" && input.checkpoint != null ->
                replay(input, input.journal, input.cursor)
            else -> input.clone()
        }
        val next = Session(origin, stamped, id, true).run()
        // take(cursor) drops any undone records, so the redo tail is gone once a new command is
        // recorded. For example, with a journal of 5 and a cursor of 3, the new journal has 4
        // records.
        next.journal = input.journal.take(input.cursor) + RecordedCommand(id, stamped, input.batter.id, input.bases, context = HistoryContext.capture(input))
        next.cursor = next.journal.size
        next.checkpoint = checkpoint
        next.revision = input.revision + 1
        next.updatedAt = stamped.at
        next.validate()
        return next
    }

    internal fun checkpoint(game: Game): String =
        gameJson.encodeToString(Game.serializer(), game.clone().apply {
            journal = emptyList()
            cursor = 0
            checkpoint = null
            correctionRevisions = emptyList()
            historyRevisions = emptyList()
            correctionBoundary = 0
        })

    /**
     * Fails with History's conflict message when the replayed prefix can't be saved.
     */
    private fun replay(input: Game, records: List<RecordedCommand>, cursor: Int, strict: Boolean = false): Game {
        val preview = History.run(input, records, cursor, strict = strict)
        check(preview.canSave) { preview.conflict ?: "无法重放记录" }
        val next = preview.game!!
        // A replay to cursor 0 rebuilds from the blank checkpoint, so a clock that has already
        // started is copied back from the input. The date fields are copied at every cursor.
        if (cursor == 0 && input.clockHasStarted) {
            next.clockHasStarted = true; next.clockElapsedMs = input.clockElapsedMs; next.clockRunningSince = input.clockRunningSince
        }
        next.playedAt = input.playedAt; next.playedTimeZoneID = input.playedTimeZoneID; next.dateRevisions = input.dateRevisions
        return next
    }
    fun stateBefore(input: Game, index: Int): Game { require(index in 0 until input.cursor); return replay(input, input.journal, index) }

    fun undo(input: Game): Game {
        // Searches back from the cursor, but not below correctionBoundary, for the last record
        // that is not clock, date or method. For example, with a cursor of 5 and kinds [play,
        // play, play, clock, date], the target is 2, and replay keeps records 0 and 1.
        val target = (input.correctionBoundary until input.cursor).lastOrNull {
            input.journal[it].command.kind !in setOf("clock", "date", "method")
        }
        requireNotNull(target) { "没有可撤销的记分；更正请从更正历史撤回" }
        return replay(input, input.journal, target)
    }

    fun redo(input: Game): Game {
        require(input.cursor < input.journal.size) { "没有可恢复的记录" }
        // Replays the next record and any clock, date or method records that follow it. For
        // example, with a cursor of 2 and kinds [p, p, p, clock, p], the target becomes 4.
        var target = input.cursor + 1
        while (target < input.journal.size && input.journal[target].command.kind in setOf("clock", "date", "method")) target++
        return replay(input, input.journal, target)
    }

    fun correct(input: Game, index: Int, replacement: Command?, reason: String, acceptContext: Boolean = false) = run {
        require(index in 0 until input.cursor && reason.isNotBlank()) { "请选择记录并填写纠错原因" }
        val draft = History.draft(input)
        val updated = draft.records.toMutableList()
        if (replacement == null) updated.removeAt(index)
        else updated[index] = updated[index].copy(command = replacement.copy(at = updated[index].command.at), acceptContext = acceptContext, edited = true)
        History.commit(input, draft.copy(records = updated, reason = reason))
    }

    fun amendObservation(input: Game, index: Int, observation: Observation, reason: String): Game {
        require(index in 0 until input.cursor && input.journal[index].command.kind == "play") { "只有击球记录可以补充观察" }
        return correct(input, index, input.journal[index].command.copy(observation = observation), reason)
    }

    fun needsTiming(game: Game, command: Command) = run {
        val plan = command.decisions ?: return@run false
        // Timing matters only when the planned outs complete the inning (for example, 1 out plus 2
        // planned outs) and a runner also scores.
        if (game.outs + plan.count { it.destination == -1 } >= 3 && plan.any { it.destination == 4 })
            when (command.kind) {
                "runner" -> command.runnerKind !in setOf("forceOut", "stolenBase", "doubleSteal", "delayedSteal", "relayAdvance", "defensiveErrorAdvance", "wildPitch", "passedBall", "uncertainLooseBall", "balk")
                // With fielding observed, timing is needed unless the batter made the third out.
                "play", "illegal" -> if (command.observation?.fielding != null)
                    !(game.outs == 2 && plan.any { it.origin == 0 && it.destination == -1 })
                else command.outcome == Outcome.runnerTagOut
                else -> false
            }
        else false
    }
    fun suggested(game: Game, outcome: Outcome): List<Decision> {
        val runners = mutableListOf<Decision>()
        // Runners are listed from third base down to first, so the lead runner comes first.
        for (origin in 3 downTo 1) {
            val id = game.bases[origin - 1] ?: continue
            runners += Decision(id, origin, when (outcome) { Outcome.homeRun, Outcome.triple -> 4
                Outcome.double_ -> if (origin == 1) 3 else 4
                Outcome.single, Outcome.error, Outcome.pending, Outcome.sacrificeBunt -> origin + 1
                Outcome.sacrificeFly -> if (origin == 3) 4 else 0
                else -> 0 })
        }
        runners += Decision(game.batter.id, 0, when (outcome) { Outcome.homeRun -> 4; Outcome.triple -> 3
            Outcome.double_ -> 2; Outcome.single, Outcome.error, Outcome.pending, Outcome.fieldersChoice, Outcome.runnerTagOut, Outcome.other -> 1; else -> -1 })
        val defaultForces = when (outcome) { Outcome.fieldersChoice, Outcome.doublePlay -> 1; Outcome.triplePlay -> 2; else -> 0 }
        // Marks the first entries as out, which are the lead runners. For example, a triple play
        // with the bases loaded marks the runners from third and second as out, and the batter is
        // out through the else branch.
        runners.indices.filter { runners[it].origin > 0 }.take(defaultForces).forEach { runners[it] = runners[it].copy(destination = -1) }
        return runners
    }
    fun forced(game: Game) =
        (3 downTo 1).mapNotNull { game.bases[it - 1]?.let { runner -> Decision(runner, it, if ((1 until it).all { lower -> game.bases[lower - 1] != null }) it + 1 else 0) } } +
            Decision(game.batter.id, 0, 1)
    fun runnerCommand(game: Game, kind: String) = Command("runner", runnerKind = kind, decisions = suggestedRunner(game, kind))
    fun suggestedRunner(game: Game, kind: String): List<Decision> {
        // Unlike suggested, this list runs from first base up to third, so the last entry is the
        // lead runner.
        val all = (1..3).mapNotNull { origin -> game.bases[origin - 1]?.let { Decision(it, origin, 0) } }.toMutableList()
        if (kind in setOf("wildPitch", "passedBall", "uncertainLooseBall", "balk", "doubleSteal"))
            return all.map { it.copy(destination = it.origin + 1) }
        if (kind in setOf("stolenBase", "delayedSteal", "relayAdvance", "defensiveErrorAdvance")) {
            if (all.isNotEmpty()) all[all.lastIndex] = all.last().copy(destination = all.last().origin + 1)
        } else if (all.isNotEmpty()) all[0] = all[0].copy(destination = -1)
        return all
    }
    fun upgradeLegacy(input: Game): Game {
        // A game that already has a checkpoint, or has no legacy entries, is returned unchanged.
        if (input.checkpoint != null || input.entries.isEmpty()) return input
        return runCatching {
            var game = Game(input.id, input.home, input.away, input.rules)
            input.entries.forEach { entry ->
                require(entry.action != null)
                // A missing timestamp becomes 1, because apply would otherwise stamp the current
                // time, and timeUnknown is set instead.
                game = apply(game, Command("pitch", entry.action, at = entry.at.takeIf { it > 0 } ?: 1L,
                    timeUnknown = entry.at <= 0), entry.id)
            }
            // The rebuilt game must match the stored situation and pitch count. Otherwise the
            // catch branch keeps the original, flagged incompletePrefix.
            require(game.situation() == input.situation() && game.totalPitches == input.totalPitches)
            game.revision = input.revision
            game
        }.getOrElse {
            input.clone().apply { incompletePrefix = true }
        }
    }

    /**
     * Deep copy by a JSON round trip, so edits to the copy never reach the source game.
     */
    private fun Game.clone() = gameJson.decodeFromString(Game.serializer(), gameJson.encodeToString(Game.serializer(), this))
}
