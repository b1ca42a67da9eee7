/*
 * Builds the pre-game lineup screen, where each side's batting order, fielding positions,
 * designated hitter and player corrections are edited. MatchLineupPage keeps one draft as a JSON
 * string in saveable state and shows base with that draft laid over it. Every edit is a
 * Game-to-Game transform (withLineup, withPosition, withDesignatedHitter, withoutDesignatedHitter,
 * withSide), and `change` writes the result back into the draft. Confirming turns the draft into
 * engine lineup commands. Success opens a start dialog; failure shows the engine's message. Player
 * corrections live in the draft as profiles, which withSide swaps in for the matching roster
 * entries.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.MatchEngine
import cc.soldera.core.Participation
import cc.soldera.core.Player
import cc.soldera.core.Roster
import cc.soldera.core.ScoringOptions
import cc.soldera.core.gameJson

/**
 * Button contents are RowScope lambdas so they can be passed straight into a TextButton content
 * slot. The plain () -> Unit values fill dialog title, text and field label slots.
 */
val saveAndReturnLabel: @Composable RowScope.() -> Unit = {
                Text("保存并返回")
            }

val discardAndReturnLabel: @Composable RowScope.() -> Unit = {
                Text("放弃调整并返回")
            }

val discardAndReturnLabelAlt: @Composable RowScope.() -> Unit = {
                Text("放弃调整并返回")
            }

val continueAdjustLabel: @Composable RowScope.() -> Unit = { Text("继续调整") }

val continueCheckLabel: @Composable RowScope.() -> Unit = { Text("继续检查") }

val unsavedLineupAdjustText: @Composable () -> Unit = { Text("还有未保存的阵容调整") }

val discardAdjustNoticeText: @Composable () -> Unit = {
                Text("返回将放弃本次调整。已保存的比赛记录不受影响。")
            }

val continueAdjustLabelAlt: @Composable RowScope.() -> Unit = { Text("继续调整") }

val newPitcherNoticeText: @Composable () -> Unit = {
                Text("新投手接管投球，已记录的投球与垒上跑者原投手责任保留。")
            }

val confirmPitcherAdjustText: @Composable () -> Unit = { Text("确认调整投手？") }

val confirmSaveLabel: @Composable RowScope.() -> Unit = { Text("确认保存") }

val keepPreviousLineupLabel: @Composable RowScope.() -> Unit = {
                Text("沿用上一场阵容")
            }

val correctNameNumberText: @Composable () -> Unit = { Text("更正姓名／号码") }

val pitcherOnlyDhText: @Composable () -> Unit = { Text("只换投手（原投手继续 DH）") }

val enterBenchText: @Composable () -> Unit = { Text("进入守备（棒次不变）") }

val removeFromBattingText: @Composable () -> Unit = { Text("移出打序") }

val arrowUpIcon: @Composable RowScope.() -> Unit = {
                        Icon(
                            Icons.Outlined.KeyboardArrowUp,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }

val arrowDownIcon: @Composable RowScope.() -> Unit = {
                        Icon(
                            Icons.Outlined.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }

val cancelDhIdentityLabel: @Composable RowScope.() -> Unit = { Text("取消 DH 身份") }

val addBatterLabel: @Composable RowScope.() -> Unit = {
                Text("增加打者／全员加入")
            }

val addAllToBattingText: @Composable () -> Unit = { Text("全员加入打序") }

val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

val cancelLabelAlt: @Composable RowScope.() -> Unit = { Text("取消") }

private val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

val playerCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

val correctPlayerInfoText: @Composable () -> Unit = { Text("更正球员资料") }

val chineseNameText: @Composable () -> Unit = { Text("中文名") }

val englishNameText: @Composable () -> Unit = { Text("英文名") }

val backNumberText: @Composable () -> Unit = { Text("背号") }

val playerSaveLabel: @Composable RowScope.() -> Unit = { Text("确认保存") }

val continueSelectLabel: @Composable RowScope.() -> Unit = { Text("继续选择") }

/** One side's batting order: the one set, else the roster's order. */
internal fun Game.orderAt(home: Boolean): List<String> =
    (if (home) homeOrder else awayOrder) ?: (if (home) this.home else away).players.map { it.id }

/**
 * Only the batting order changes; positions and the DH stay as they are, so callers that move a
 * player in or out of the order must keep those consistent themselves.
 */
internal fun Game.withLineup(home: Boolean, order: List<String>): Game =
    if (home) copy(homeOrder = order) else copy(awayOrder = order)

/**
 * With no positions recorded, this gives an empty map, and every player's picker then shows "—".
 */
private fun Game.positionsAt(home: Boolean): Map<Int, String> = (if (home) homePositions else awayPositions).orEmpty()

private fun Game.designatedHitterAt(home: Boolean): String? = if (home) homeDesignatedHitterID else awayDesignatedHitterID

/**
 * Profiles are taken from the caller, because a Game keeps corrections only as changed roster
 * entries, not as a separate list.
 */
private fun Game.side(home: Boolean, profiles: List<Player>) =
    CompactLineupSide(orderAt(home), positionsAt(home), designatedHitterAt(home), profiles)

/** The game with [side]'s lineup, its corrected profiles in place of the roster's entries. */
private fun Game.withSide(home: Boolean, side: CompactLineupSide): Game {
    // Each roster player is swapped for the first profile with the same id. Players without a
    // profile keep their roster entry, and profiles matching no roster player are ignored.
    val team = (if (home) this.home else away).let { team ->
        team.copy(players = team.players.map { player -> side.profiles.firstOrNull { it.id == player.id } ?: player })
    }
    return if (home) copy(home = team, homeOrder = side.order, homePositions = side.positions, homeDesignatedHitterID = side.designatedHitterID)
    else copy(away = team, awayOrder = side.order, awayPositions = side.positions, awayDesignatedHitterID = side.designatedHitterID)
}

/** [playerID] takes [position]; its holder takes the mover's old position, or leaves the order for a bench player. */
private fun Game.withPosition(home: Boolean, playerID: String, position: Int): Game {
    // Example: positions {1: P, 6: A}, with A moving to 1. Holder is P and previous is 6, so the
    // result is {1: A, 6: P}, a swap.
    val positions = positionsAt(home).toMutableMap()
    val order = orderAt(home).toMutableList()
    val holder = positions[position]
    val previous = positions.entries.firstOrNull { it.value == playerID }?.key
    positions[position] = playerID
    // If the mover had no position, the holder simply loses it. The mover also takes the holder's
    // batting slot, but only when the holder bats and the mover does not; otherwise the order is
    // unchanged.
    if (holder != null && holder != playerID) {
        if (previous != null) positions[previous] = holder
        else if (holder in order && playerID !in order) order[order.indexOf(holder)] = playerID
    }
    // The DH id survives unless the mover is the DH. A DH taking position 1 keeps it only when
    // two-way play is enabled, and the order is not adjusted when the id is dropped.
    return withSide(home, CompactLineupSide(order, positions, designatedHitterAt(home).takeIf { it != playerID || (rules.twoWayEnabled && position == 1) }))
}

/** [playerID] becomes the DH and bats in the pitcher's place, or, as a two-way pitcher, in his own. */
private fun Game.withDesignatedHitter(home: Boolean, playerID: String): Game {
    val order = orderAt(home).toMutableList()
    val pitcher = positionsAt(home)[1]
    // A player who already bats, such as a fielder or the pitcher as a two-way player, keeps his
    // slot; only an outsider replaces the pitcher in the order. Positions are left untouched.
    if (playerID !in order && pitcher in order) order[order.indexOf(pitcher)] = playerID
    return withSide(home, CompactLineupSide(order, positionsAt(home), playerID))
}

/** The DH leaves; the pitcher bats in his place. */
private fun Game.withoutDesignatedHitter(home: Boolean): Game {
    val order = orderAt(home).toMutableList()
    val dh = designatedHitterAt(home)
    val pitcher = positionsAt(home)[1]
    // The pitcher takes the DH's slot only if he is not already batting. Otherwise the DH stays in
    // the order and only loses the DH mark.
    if (dh != null && dh in order && pitcher != null && pitcher !in order) order[order.indexOf(dh)] = pitcher
    return withSide(home, CompactLineupSide(order, positionsAt(home), null))
}

/** The game with both sides' lineups recorded as lineup commands, as the engine checks them. */
internal fun CompactLineupDraft.applyTo(game: Game): Game = listOf(false to away, true to home).fold(game) { current, (home, side) ->
    if (side == null) current else MatchEngine.apply(
        current,
        Command("lineup", homeSide = home, order = side.order, positions = side.positions, designatedHitterID = side.designatedHitterID, playerUpdates = side.profiles.ifEmpty { null }),
    )
}

/** The lineup [teamID] had in the latest of [games] that still fits [game]'s roster and rules. */
private fun previousSide(game: Game, home: Boolean, games: List<Game>): CompactLineupSide? {
    val team = if (home) game.home else game.away
    val ids = team.players.map { it.id }.toSet()
    // Candidates are non-practice games other than this one, newest createdAt first. The sequence
    // is lazy, so checking stops at the first game that passes.
    return games.asSequence().filter { !it.practice && it.id != game.id }.sortedByDescending { it.createdAt }.mapNotNull { earlier ->
        val side = when (team.id) { earlier.home.id -> true; earlier.away.id -> false; else -> return@mapNotNull null }
        // Earlier games without a recorded order or positions offer nothing.
        val order = (if (side) earlier.homeOrder else earlier.awayOrder) ?: return@mapNotNull null
        val positions = (if (side) earlier.homePositions else earlier.awayPositions) ?: return@mapNotNull null
        val dh = if (side) earlier.homeDesignatedHitterID else earlier.awayDesignatedHitterID
        CompactLineupSide(order, positions, dh).takeIf {
            // The earlier lineup must use only current roster ids and have the same length as the
            // current order. It must also pass Participation.validate under this game's rules; a
            // throw rejects it.
            ids.containsAll(order + positions.values) && order.size == game.orderAt(home).size &&
                runCatching { Participation.validate(game.rules, order, positions, dh) }.isSuccess
        }
    }.firstOrNull()
}

/**
 * Both starting lineups of [base] before the game: batting order (arrows, or drag by the handle after a long press),
 * positions, DH, and player corrections. 确认开赛 asks once more, then hands the game with both lineups to [start].
 */
@Composable
internal fun MatchLineupPage(base: Game, games: List<Game>, busy: Boolean, back: () -> Unit, start: (Game) -> Unit) {
    // Keeping the draft as a string lets rememberSaveable restore it after recreation. Keying by
    // base.id starts a fresh draft from base for a different game, with no profiles.
    var encoded by rememberSaveable(base.id) {
        mutableStateOf(gameJson.encodeToString(CompactLineupDraft.serializer(), CompactLineupDraft(base.side(false, emptyList()), base.side(true, emptyList()))))
    }
    // Decoding runs again only when the string changes, not on every recomposition.
    val draft = remember(encoded) { gameJson.decodeFromString(CompactLineupDraft.serializer(), encoded) }
    // Both sides are always written by every encode in this function, so neither is null here. The
    // corrected profiles show in the displayed names through withSide.
    val game = base.withSide(false, draft.away!!).withSide(true, draft.home!!)
    // Both sides are rebuilt from the changed game, but the profiles come from the current draft,
    // because the changed game has no separate profile list to read them from.
    val change: (Game) -> Unit = { changed ->
        encoded = gameJson.encodeToString(
            CompactLineupDraft.serializer(),
            CompactLineupDraft(changed.side(false, draft.away.profiles), changed.side(true, draft.home.profiles)),
        )
    }
    // These use plain remember, so an error, a pending confirmation or an open editor is lost on
    // recreation, while the draft is not.
    var error by remember { mutableStateOf("") }
    var prepared by remember { mutableStateOf<Game?>(null) }
    var editing by remember { mutableStateOf<Pair<Boolean, Player>?>(null) }
    FormPage("双方阵容与打序", busy, true, "lineup-confirm", "确认开赛", back, {
        // The draft is applied to base, not to the displayed game; the commands carry the profiles
        // as player updates. On success the error is cleared and the confirmation opens. A failure
        // without a message falls back to a fixed hint.
        runCatching { draft.applyTo(base) }
            .onSuccess { error = ""; prepared = it }
            .onFailure { error = it.message ?: "请核对打序与守备人数" }
    }, error = error) {
        // Away is drawn first and home second, the same order applyTo uses.
        listOf(false, true).forEach { home ->
            LineupSide(game, home, previousSide(game, home, games), change) { editing = home to it }
        }
    }
    prepared?.let { ready ->
        AlertDialog(
            onDismissRequest = { prepared = null },
            confirmButton = { TextButton(onClick = { start(ready) }, enabled = !busy, modifier = Modifier.testTag("start-game"), content = AppLabels.startGameLabel) },
            dismissButton = { TextButton(onClick = { prepared = null }, content = AppLabels.keepEditingLineupLabel) },
            title = AppLabels.confirmLineupsTitle,
        )
    }
    editing?.let { (home, player) ->
        PlayerDialog(player, correctPlayerInfoText, { editing = null }) { corrected ->
            val side = if (home) draft.home else draft.away
            // Any earlier correction for the same id is replaced, so at most one profile per
            // player is kept.
            val profiled = side.copy(profiles = side.profiles.filter { it.id != corrected.id } + corrected)
            // This writes the draft directly instead of going through change, because only the
            // profiles move and order, positions and DH stay the same.
            encoded = gameJson.encodeToString(CompactLineupDraft.serializer(), if (home) draft.copy(home = profiled) else draft.copy(away = profiled))
            editing = null
        }
    }
}

@Composable
private fun LineupSide(game: Game, home: Boolean, previous: CompactLineupSide?, change: (Game) -> Unit, edit: (Player) -> Unit) {
    val team = if (home) game.home else game.away
    val order = game.orderAt(home)
    val positions = game.positionsAt(home)
    val dh = game.designatedHitterAt(home)
    // Each row's bounds in root coordinates are stored by player id for the drag handler.
    // `dragging` holds the id being dragged, which drives the handle tint.
    val rowBounds = remember { mutableStateMapOf<String, Rect>() }
    val dragging = remember { mutableStateOf<String?>(null) }
    // The pointerInput block is keyed only by id, so the handler reads the latest game and change
    // through these states, not the values it captured when it started.
    val latestGame = rememberUpdatedState(game)
    val latestChange = rememberUpdatedState(change)
    CardBlock {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(team.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The previous lineup is applied with no profiles, so the roster entries already
            // corrected in game stay. Change then re-attaches the draft's profiles.
            if (previous != null) TextButton(onClick = { change(game.withSide(home, previous.copy(profiles = emptyList()))) }, content = keepPreviousLineupLabel)
        }
        // Keying by id keeps each row's remembered handle coordinates with its player when the
        // order is rearranged.
        order.forEachIndexed { index, id -> key(id) {
            // first throws if the order holds an id missing from the roster; previousSide checks
            // ids for exactly this.
            val player = team.players.first { it.id == id }
            val handle = remember(id) { mutableStateOf<LayoutCoordinates?>(null) }
            Row(
                Modifier.onGloballyPositioned { rowBounds[id] = it.boundsInRoot() }.testTag("lineup-${if (home) "home" else "away"}-$index"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    NavigationSymbols.lineupManage, null,
                    Modifier.size(24.dp).onGloballyPositioned { handle.value = it }
                        .pointerInput(id, LineupDragHandler(id, rowBounds, dragging, handle, home, latestGame, latestChange)),
                    tint = if (dragging.value == id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text("${index + 1}", Modifier.width(24.dp))
                PlayerLine(player, Modifier.weight(1f), edit)
                PositionPicker(game, home, player.id, positions, dh, change)
                // Example: at index 2, removeAt(2) then add(1, …) swaps the player with the one
                // above. The arrow is disabled on the first row, and the down arrow on the last.
                TextButton(onClick = { change(game.withLineup(home, order.toMutableList().also { it.add(index - 1, it.removeAt(index)) })) }, enabled = index > 0, content = arrowUpIcon)
                TextButton(onClick = { change(game.withLineup(home, order.toMutableList().also { it.add(index + 1, it.removeAt(index)) })) }, enabled = index < order.lastIndex, content = arrowDownIcon)
            }
        } }
        // Roster players outside the batting order are listed under it without a number. They can
        // still take a position or, in slow pitch, be added.
        team.players.filter { it.id !in order }.forEach { player ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 48 dp spacer matches the 24 dp handle plus the 24 dp number column, so the
                // names line up.
                Box(Modifier.width(48.dp))
                PlayerLine(player, Modifier.weight(1f), edit)
                PositionPicker(game, home, player.id, positions, dh, change)
                // In slow pitch, extra batters are appended to the end of the order.
                if (game.rules.mode == GameMode.slowPitch) TextButton(onClick = { change(game.withLineup(home, order + player.id)) }, content = addBatterLabel)
            }
        }
    }
}

@Composable
private fun PlayerLine(player: Player, modifier: Modifier, edit: (Player) -> Unit) =
    Text("#${player.number} ${player.name}", modifier.clickable { edit(player) })

@Composable
private fun PositionPicker(game: Game, home: Boolean, playerID: String, positions: Map<Int, String>, dh: String?, change: (Game) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val position = positions.entries.firstOrNull { it.value == playerID }?.key
    // The player's position name and "DH" are joined by "/", giving "—" when the player has
    // neither.
    val label = listOfNotNull(position?.let { ScoringOptions.positions[it - 1] }, "DH".takeIf { playerID == dh }).joinToString("/").ifEmpty { "—" }
    Box {
        TextButton(onClick = { open = true }) { Text(label) }
        DropdownMenu(open, { open = false }) {
            (1..game.rules.fielders).forEach { value ->
                DropdownMenuItem(text = { Text(ScoringOptions.positions[value - 1]) }, onClick = { open = false; change(game.withPosition(home, playerID, value)) })
            }
            // DH is offered only when the rules allow it and no one holds it yet; the current
            // holder must give it up first.
            if (game.rules.dhEnabled && dh == null) DropdownMenuItem(text = { Text("DH") }, onClick = { open = false; change(game.withDesignatedHitter(home, playerID)) })
            if (playerID == dh) TextButton(onClick = { open = false; change(game.withoutDesignatedHitter(home)) }, content = cancelDhIdentityLabel)
            // Only in slow pitch can a batter with no position be removed. A player with a
            // position has to keep his batting slot.
            if (game.rules.mode == GameMode.slowPitch && position == null && playerID in game.orderAt(home)) {
                TextButton(onClick = { open = false; change(game.withLineup(home, game.orderAt(home) - playerID)) }) { removeFromBattingText() }
            }
        }
    }
}

/** Corrects a player's 中文名, 英文名 and 背号 (several numbers joined by "/"); [save] gets the checked player. */
@Composable
internal fun PlayerDialog(player: Player, title: @Composable () -> Unit, dismiss: () -> Unit, save: (Player) -> Unit) {
    // State is keyed by player.id, so opening the dialog for another player starts from that
    // player's data. A missing Chinese name falls back to the display name.
    var chinese by rememberSaveable(player.id) { mutableStateOf(player.chineseName ?: player.name) }
    var english by rememberSaveable(player.id) { mutableStateOf(player.englishName) }
    var numbers by rememberSaveable(player.id) { mutableStateOf(player.jerseyNumbers.joinToString("/")) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                val jerseyNumbers = numbers.split('/').map(String::trim)
                val corrected = player.copy(name = chinese.trim().ifBlank { english.trim() }, chineseName = chinese.trim(), englishName = english.trim(), number = jerseyNumbers.first(), jerseyNumbers = jerseyNumbers)
                runCatching { Roster.validate(corrected) }.onSuccess { save(corrected) }.onFailure { error = it.message.orEmpty() }
            }, modifier = Modifier.testTag("player-save"), content = playerSaveLabel)
        },
        dismissButton = { TextButton(onClick = dismiss, content = playerCancelLabel) },
        title = title,
        text = {
            Column {
                OutlinedTextField(chinese, { chinese = it }, singleLine = true, label = chineseNameText, modifier = Modifier.testTag("player-chinese"))
                OutlinedTextField(english, { english = it }, singleLine = true, label = englishNameText, modifier = Modifier.testTag("player-english"))
                OutlinedTextField(numbers, { numbers = it }, singleLine = true, label = backNumberText, modifier = Modifier.testTag("player-number"))
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
