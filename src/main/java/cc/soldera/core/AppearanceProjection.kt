/*
 * Groups a game's entries, in order, into plate appearances, numbering them separately for top and
 * bottom halves. build walks game.entries once and keeps one open appearance. It starts a new one
 * when the open one is finished or interrupted, or when the entry belongs to another half.
 * startAppearance gives each new appearance the next number from the shared per-side counter map.
 * After the loop, a placeholder for the live batter is added unless the last appearance is still
 * open.
 */
package cc.soldera.core

object AppearanceProjection {
    fun build(game: Game): List<ProjectedAppearance> {
        val result = mutableListOf<ProjectedAppearance>()
        val sequences = mutableMapOf(true to 0, false to 0)
        val commands = game.journal.associateBy { it.id }
        var current: ProjectedAppearance? = null
        for (event in game.entries) {
            val before = event.before
            // A new appearance starts on the first entry, or when the open one is done or from
            // another half. The old one is moved to result first. A missing event.batterID falls
            // back to game.batter.id.
            if (current == null || current.complete || current.interrupted || current.inning != event.inning || current.isTop != event.isTop) {
                current?.let { result.add(it) }
                current = startAppearance(sequences, event.id, event.inning, event.isTop, event.batterID ?: game.batter.id)
            }
            val appearance = requireNotNull(current)
            val command = commands[event.id]?.command
            // A "batter" entry whose journal command has a playerID makes that player the batter
            // and appends them once to batterIDs.
            current = appearance
                .let { working -> if (event.kind == "batter" && command?.playerID != null) working.copy(batterID = command.playerID, batterIDs = (working.batterIDs + command.playerID).distinct()) else working }
                .let { working -> working.copy(events = working.events + event) }
                .let { working ->
                    if (before == null || event.after == null) {
                        working
                    } else {
                        // The appearance closes only when the before/after snapshots show a change
                        // of half or of batterIndex. Entries lacking either snapshot leave it
                        // open.
                        val halfChanged = before.inning != event.after.inning || before.isTop != event.after.isTop
                        val batterChanged = before.batterIndex != event.after.batterIndex
                        if (!halfChanged && !batterChanged) {
                            working
                        } else {
                            // For example, a "runner" entry that changes batterIndex gives
                            // complete=false and interrupted=true, while a "batter" entry gives
                            // complete=true.
                            val interrupted = event.kind in setOf("runner", "endHalf", "situation", "lineup", "position", "fielder", "pitcher", "pinchRunner", "doubleSwitch")
                            working.copy(complete = !interrupted, interrupted = interrupted)
                        }
                    }
                }
        }
        current?.let { result.add(it) }
        // True when there were no entries (current is null) or the last appearance ended. In those
        // cases a placeholder for the game's live half and batter is appended.
        if (current?.complete != false || current.interrupted) {
            result.add(startAppearance(sequences, "${game.id}-current-${game.entries.size}", game.inning, game.isTop, game.batter.id))
        }
        return result
    }

    private fun startAppearance(
        sequences: MutableMap<Boolean, Int>,
        id: String,
        inning: Int,
        top: Boolean,
        batter: String,
    ): ProjectedAppearance {
        // Per-side numbering, for example: three top-half starts give 1, 2, 3 regardless of how
        // many bottom halves were started.
        val number = (sequences[top] ?: 0) + 1
        sequences[top] = number
        return ProjectedAppearance(id, number, inning, top, batter, complete = false, interrupted = false, events = emptyList())
    }
}
