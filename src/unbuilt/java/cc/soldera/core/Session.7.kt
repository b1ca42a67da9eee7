package cc.soldera.core

class Session(
    private val game: Game,
    private val command: Command,
    private val validateNewLineupReplacements: Boolean = true,
) {
    private var notation = ""
    private var title = ""

    private fun replaceFielder(old: String, s: String) {
        require(s !in game.fieldingPositions.values && game.fieldingTeam.players.any { it.id == s })
        position(s, game.fieldingPositions.entries.firstOrNull { it.value == old }?.key ?: error("原球员不在守备阵容"))
        // This is the fielding team's order, and the substitute inherits the old player's slot.
        val order = ((if (game.isTop) game.homeOrder else game.awayOrder) ?: game.fieldingTeam.players.map { it.id }).map { if (it == old) s else it }
        if (game.isTop) game.homeOrder = order else game.awayOrder = order
        replaceDH(old, s, game.isTop)
        game.exitedPlayers += old
        notation = "SUB"
        title = "守备换人"
    }

    private fun lineup() {
        val top = command.homeSide ?: error("请指定球队")
        val team = if (top) game.home else game.away
        val order = command.order ?: error("请核对打序")
        val positions = command.positions ?: error("请核对守位")
        require(order.distinct() == order && order.size >= game.rules.fielders && order.all { id -> team.players.any { it.id == id } }) { "打序需要至少 ${game.rules.fielders} 名有效且不重复的球员" }
        require(positions.keys == (1..game.rules.fielders).toSet() && positions.values.distinct().size == game.rules.fielders && positions.values.all { id -> team.players.any { it.id == id } }) { "请完整设置 ${game.rules.fielders} 个守位，每名球员只能占一个守位" }
        val old = if (top) game.homeOrder ?: game.home.players.map { it.id } else game.awayOrder ?: game.away.players.map { it.id }
        // The modulo keeps the stored batter index within the previous order.
        val oldID = old[(if (top) game.homeBatterIndex else game.awayBatterIndex) % old.size]
        // Only slow pitch before the game may change the order's length, and then only to at least
        // 10.
        require(if (game.rules.mode == GameMode.slowPitch && game.isPregame) order.size >= 10 else order.size == old.size) { "本场打序人数已固定" }
        val replacements = command.lineupReplacements.orEmpty()
        // Mid-game, everyone dropped from the order must be a replaced key and everyone added must
        // be a substitute.
        if (!game.isPregame && validateNewLineupReplacements) require(old.toSet() - order.toSet() == replacements.keys && order.toSet() - old.toSet() == replacements.values.toSet()) { "请先保存换人，再调整棒次；每位替补须接替原棒次" }
        require(replacements.values.distinct().size == replacements.size) { "替补球员不能重复" }
        // A substitute takes exactly the batting slot of the player replaced.
        require(replacements.all { (replaced, substitute) -> replaced in old && replaced !in order && substitute !in old && substitute in order && order.indexOf(substitute) == old.indexOf(replaced) }) { "换人须接替原棒次" }
        // Mid-game the batter is the explicit pick, else the current batter's substitute, else the
        // current batter.
        val batter = if (game.isPregame) order.first() else command.playerID ?: replacements[oldID] ?: oldID
        require(batter in order) { "请保留当前打者或明确接替者" }
        // While the edited team is batting, runners on base take over the replacements' identities
        val bases = if (top != game.isTop) game.bases.map { replacements[it] ?: it } else game.bases
        if (top != game.isTop) require(bases.filterNotNull().all { it in order } && batter !in bases) { "打者或跑者身份发生冲突" }
        val designatedHitter = command.designatedHitterID
        // The DH bats without fielding, except a two-way player who is also the pitcher.
        require(designatedHitter == null || (game.rules.dhEnabled && designatedHitter in order && (designatedHitter !in positions.values || (game.rules.twoWayEnabled && designatedHitter == positions[1])))) { "DH 与守备身份不一致" }
        if (top) game.homeDesignatedHitterID = designatedHitter else game.awayDesignatedHitterID = designatedHitter
        Participation.validate(game.rules, order, positions, designatedHitter)
        val updates = command.playerUpdates.orEmpty()
        require(updates.map { it.id }.distinct().size == updates.size && updates.all { player -> team.players.any { it.id == player.id } }) { "更正球员身份无效" }
        updates.forEach { player ->
            Roster.validate(player)
            val old = team.players.first { it.id == player.id }
            require(player.position == old.position && player.archived == old.archived) { "资料更正不能改变球员身份" }
        }
        if (!game.isPregame) {
            if (top == game.isTop && positions[1] != game.pitcher.id) {
                // This snapshot limits the undo below to exits added by changePitcher.
                val before = game.exitedPlayers
                changePitcher(positions[1] ?: throw IllegalArgumentException("Required value was null."))
                // Players still listed in the new lineup must not stay marked as exited
                val pending = game.exitedPlayers - before
                val keep = pending.filter { it in order || it in positions.values }.toSet()
                game.exitedPlayers -= keep
            }
            replacements.forEach { (old, new) ->
                if (top != game.isTop) {
                    // A batter replaced with two strikes keeps the strikeout, and an earlier
                    // holder is not overwritten.
                    if (old == oldID && game.strikes == 2) game.strikeoutResponsibleBatterID = game.strikeoutResponsibleBatterID ?: old
                    if (old in game.bases) {
                        // The runner's responsible pitcher carries over to the substitute,
                        // defaulting to the current pitcher.
                        game.runnerPitcherIDs[new] = game.runnerPitcherIDs[old] ?: game.pitcher.id
                        if (old in game.unearnedRunnerIDs) game.unearnedRunnerIDs += new
                        if (old in game.automaticRunnerIDs) {
                            game.automaticRunnerIDs -= old
                            game.automaticRunnerIDs += new
                        }
                    }
                }
                game.exitedPlayers += old
            }
            // Assigned only after the loop, because the loop checks the original ids against the
            // bases.
            if (top != game.isTop) game.bases = bases
        }
        if (updates.isNotEmpty()) {
            val updatedTeam = team.copy(players = team.players.map { old -> updates.firstOrNull { it.id == old.id } ?: old })
            if (top) game.home = updatedTeam else game.away = updatedTeam
        }
        val batterIndex = if (game.isPregame) 0 else order.indexOf(batter)
        if (top) {
            game.homeOrder = order
            game.homePositions = positions
            game.homePitcherID = positions[1]
            game.homeBatterIndex = batterIndex
        } else {
            game.awayOrder = order
            game.awayPositions = positions
            game.awayPitcherID = positions[1]
            game.awayBatterIndex = batterIndex
        }
        notation = "LINEUP"
        title = "阵容调整"
    }

}
