/*
 * Shows the advanced correction screens for a game in progress: a menu plus editors for the
 * situation, a double switch, a note and a review of entries still marked incomplete.
 * AdvancedPanel switches between them with one saveable page string, and each editor hands a
 * finished Command back through the panel's local command helper, which sends it to the view
 * model. ManualSituationEditor and ReviewEditor keep drafts in saveable state and enable their
 * save button only when the draft passes their checks. ManualSituationEditor also dry-runs the
 * draft through MatchEngine.apply on every composition and shows any thrown message as its error.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.Outcome
import cc.soldera.core.ScoringOptions
import cc.soldera.core.Situation
import cc.soldera.core.gameJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
fun AdvancedPanel(
    game: Game,
    model: ScorekeeperViewModel,
    close: () -> Unit,
    initialPage: String = "menu",
) {
    // initialPage only seeds the first composition; after that the page comes from saved state, so
    // a later change to initialPage does not move the panel.
    var page by rememberSaveable { mutableStateOf(initialPage) }

    // Every editor's save goes through here, so each command travels with the revision of the game
    // this panel is showing.
    fun command(value: Command) {
        model.command(value, game.revision) {
            // When the panel was opened directly on the review page, the user never saw the menu,
            // so finishing closes the whole panel instead of falling back to it.
            if (initialPage == "review") close() else page = "menu"
        }
    }
    val back = { if (initialPage == "review") close() else page = "menu" }

    // Page keys are plain strings; "menu" and any key not listed below land on the menu branch.
    when (page) {
        "situation" -> ManualSituationEditor(game, model.busy, { page = "menu" }, ::command)
        "double" -> DoubleSwitchEditor(game, model.busy, { page = "menu" }, ::command)
        "review" -> ReviewEditor(game, model.busy, back, ::command)
        "note" -> {
            // This state lives only inside the note branch, so leaving the note page drops it and
            // the text starts empty on the next visit.
            var text by rememberSaveable { mutableStateOf("") }
            // Saving stays disabled until the text has a non-blank character, and the sent text is
            // trimmed.
            FormPage("比赛备注", model.busy, text.isNotBlank(), "save-note", "记录", { page = "menu" }, {
                command(Command("note", text = text.trim()))
            }) {
                OutlinedTextField(
                    text,
                    { text = it },
                    Modifier.fillMaxWidth().testTag("note-text"),
                    label = { Text("备注") },
                )
            }
        }
        else -> FormPage("局面与比赛决定", model.busy, false, "unused", "", close, {}) {
            // Once the game is final, only the note and review entries remain; situation fixes,
            // double switches and tiebreak controls disappear.
            if (!game.isFinal) {
                TextButton(
                    { page = "situation" },
                    Modifier.testTag("manual-situation"),
                ) { Text("修正局面、球员与跑者") }
                // A double switch cannot start while the game has a pending decision.
                TextButton(
                    { page = "double" },
                    Modifier.testTag("double-switch"),
                    enabled = game.pendingDecision == null,
                ) { Text("双重换人") }
                // The clock is read again on each recomposition and passed to both checks below,
                // so these buttons depend on the current time.
                val now = System.currentTimeMillis()
                // Keys are comma-separated base numbers, so the choice "1,2" becomes the list [1,
                // 2] when split and parsed in the commands below.
                var bases by rememberSaveable { mutableStateOf("2") }
                val baseOptions = mapOf(
                    "2" to "二垒",
                    "1,2" to "一、二垒",
                    "1,2,3" to "满垒",
                )
                Choices("TB 放人垒位", baseOptions, bases) { bases = it }
                // The extra-inning prompt takes priority; the plain enable-TB button appears only
                // when no extra-inning confirmation is possible.
                if (game.canConfirmExtraInning(now)) {
                    Text("已进入延长局，请确认继续方式。", fontWeight = FontWeight.Bold)
                    TextButton(
                        { command(Command("extraInning", flag = false)) },
                        Modifier.testTag("confirm-extra"),
                    ) { Text("确认进入加时赛") }
                    TextButton(
                        {
                            command(
                                Command(
                                    "extraInning",
                                    flag = true,
                                    runnerBases = bases.split(",").map { it.toInt() },
                                )
                            )
                        },
                        Modifier.testTag("confirm-extra-tb"),
                    ) { Text("TB 开转，新增垒位放人") }
                } else if (game.canEnableTiebreak(now)) {
                    TextButton(
                        {
                            command(
                                Command("enableTB", runnerBases = bases.split(",").map { it.toInt() })
                            )
                        },
                        Modifier.testTag("enable-tb"),
                    ) { Text("启用 TB 并放置新增自动跑者") }
                }
                if (game.requiresTiebreakPlacement) {
                    Text("本半局 TB 自动跑者", fontWeight = FontWeight.Bold)
                    // A base drops out of this list once the key built from the half key and the
                    // base number is in tiebreakPlacementKeys, so only unplaced bases get a
                    // picker.
                    game.tiebreakRunnerBases
                        .filter { "${game.halfKey}-base$it" !in game.tiebreakPlacementKeys }
                        .forEach { base ->
                            var runner by rememberSaveable(game.halfKey, base) { mutableStateOf("") }
                            PlayerChoice("放置于 $base 垒", game.eligibleTiebreakRunners, runner) {
                                runner = it
                            }
                            // The placement is sent only after a runner is picked; the base number
                            // goes in the position field.
                            TextButton(
                                { command(Command("placeTB", playerID = runner, position = base)) },
                                Modifier.testTag("place-tb-$base"),
                                enabled = runner.isNotBlank(),
                            ) { Text("确认 $base 垒自动跑者") }
                        }
                    // Skipping sends skipTB with no player or base.
                    TextButton(
                        { command(Command("skipTB")) },
                        Modifier.testTag("skip-tb"),
                    ) { Text("暂不供选择，继续比赛") }
                }
            }
            TextButton(
                { page = "note" },
                Modifier.testTag("game-note"),
            ) { Text("记录比赛备注") }
            TextButton(
                { page = "review" },
                Modifier.testTag("review-events"),
            ) { Text("待确认记录复核 · ${game.entries.count { it.incomplete }}") }
            Text("补正局面不推算缺失过程，原有统计会保留并提示不完整。", fontSize = 12.sp)
        }
    }
}

@Composable
fun ManualSituationEditor(
    game: Game,
    busy: Boolean,
    close: () -> Unit,
    save: (Command) -> Unit,
) {
    // Every draft is keyed on game id and revision, so any new revision throws away unsaved edits
    // and reloads values from the game.
    var inning by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.inning) }
    var top by rememberSaveable(game.id, game.revision) { mutableStateOf(game.isTop) }
    var balls by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.balls) }
    var strikes by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.strikes) }
    var outs by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.outs) }
    var awayRuns by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.awayRuns) }
    var homeRuns by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.homeRuns) }
    var batterIndex by rememberSaveable(game.id, game.revision) { mutableIntStateOf(game.batterIndex) }
    // Bases are kept as a JSON string of a three-slot list of nullable player ids and decoded
    // again at each composition; slot 0 is first base.
    var basesJson by rememberSaveable(game.id, game.revision) {
        mutableStateOf(gameJson.encodeToString(game.bases))
    }
    var pitcherId by rememberSaveable(game.id, game.revision) { mutableStateOf(game.pitcher.id) }
    val bases = gameJson.decodeFromString<List<String?>>(basesJson)
    // In the top half the away team bats and the home team fields.
    val batting = if (top) game.away else game.home
    val fielding = if (top) game.home else game.away
    // Without a stored batting order, the roster order is used as the lineup.
    val order = if (top) game.awayOrder ?: game.away.players.map { it.id }
    else game.homeOrder ?: game.home.players.map { it.id }
    // Without stored positions, the first rules.fielders roster players are numbered from 1; with
    // nine fielders, the first nine players take positions 1 to 9.
    val positions = if (top) game.homePositions
        ?: game.home.players.take(game.rules.fielders).mapIndexed { index, player ->
            index + 1 to player.id
        }.toMap()
    else game.awayPositions ?: game.away.players.take(game.rules.fielders)
        .mapIndexed { index, player -> index + 1 to player.id }.toMap()
    val proposed = Situation(
        inning, top, balls, strikes, outs, awayRuns, homeRuns,
        bases, batterIndex, pitcherId,
    )
    // This is a dry run: the command is applied to the current game only to see whether it throws.
    // The result is discarded, and the exception message becomes the error text that disables
    // Apply.
    val validation = runCatching {
        MatchEngine.apply(game, Command("situation", situation = proposed))
    }.exceptionOrNull()?.message
    val valid = validation == null
    ProductPage(
        "修正现场",
        busy,
        close,
        "取消",
        "应用",
        valid,
        "save-situation",
        { save(Command("situation", situation = proposed)) },
        true,
        fullScreen = true,
    ) {
        Text("局面", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CardBlock {
            // Stepper ranges bound the draft: inning 1 to 99, runs 0 to 9999, balls 0 to 3,
            // strikes and outs 0 to 2.
            ProductNumberStepper("第几局", inning, 1, 99, "situation-0") { inning = it }
            Choices(
                "攻守",
                mapOf("top" to "上半局", "bottom" to "下半局"),
                if (top) "top" else "bottom",
            ) {
                // Switching halves makes the old batter, runners and pitcher meaningless, so it
                // resets the batter to index 0 and clears all three bases.
                top = it == "top"
                batterIndex = 0
                basesJson = gameJson.encodeToString(listOf<String?>(null, null, null))
                // The new pitcher is whoever holds position 1 on the new fielding team, or that
                // team's first player when no positions are stored, which agrees with the fallback
                // numbering above.
                pitcherId = if (top) game.homePositions?.get(1) ?: game.home.players.first().id
                else game.awayPositions?.get(1) ?: game.away.players.first().id
            }
        }
        Text("比分", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CardBlock {
            ProductNumberStepper(game.away.shortName, awayRuns, 0, 9999, "situation-4") {
                awayRuns = it
            }
            ProductNumberStepper(game.home.shortName, homeRuns, 0, 9999, "situation-5") {
                homeRuns = it
            }
        }
        Text("球数与出局", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CardBlock {
            ProductNumberStepper("坏球", balls, 0, 3, "situation-1") { balls = it }
            ProductNumberStepper("好球", strikes, 0, 2, "situation-2") { strikes = it }
            ProductNumberStepper("出局", outs, 0, 2, "situation-3") { outs = it }
        }
        Text("当前球员", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CardBlock {
            // Batter choices are keyed by index in the order as a string, so picking "3" sets
            // batterIndex to 3.
            val choices = order.mapIndexed { index, id ->
                val player = batting.players.first { it.id == id }
                index.toString() to "#${player.number} ${player.name}"
            }.toMap()
            ProductMenuPicker(
                "当前打者",
                batterIndex.toString(),
                choices,
                "situation-batter",
            ) { batterIndex = it.toInt() }
            // Pitcher choices are limited to fielding players who hold a position in the map
            // above.
            val pitcherChoices = fielding.players
                .filter { it.id in positions.values }
                .associate { it.id to "#${it.number} ${it.name}" }
            ProductMenuPicker("当前投手", pitcherId, pitcherChoices, "situation-pitcher") {
                pitcherId = it
            }
        }
        Text("垒上跑者", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CardBlock {
            for (index in 0..2) {
                val base = index + 1
                val current = bases[index] ?: ""
                // The empty key means no runner, and the current batter is left out of the runner
                // choices for every base.
                val choices = mapOf("" to "无人") + order
                    .filter { it != order[batterIndex] }
                    .associateWith { id ->
                        val player = batting.players.first { it.id == id }
                        "#${player.number} ${player.name}"
                    }
                // Only the chosen slot changes; a blank selection is stored as null before the
                // list is encoded again.
                ProductMenuPicker("$base 垒", current, choices, "situation-base-$base") { id ->
                    basesJson = bases.toMutableList()
                        .apply { this[index] = id.ifBlank { null } }
                        .let { gameJson.encodeToString(it) }
                }
            }
        }
        Text(
            "仅补正当前局面，缺失的打席、安打与投球不会自动补算。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // The engine's message appears under the form whenever the dry run above failed.
        validation?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

@Composable
fun DoubleSwitchEditor(
    game: Game,
    busy: Boolean,
    close: () -> Unit,
    save: (Command) -> Unit,
) {
    // These drafts are not keyed to the game, so they survive recomposition and are not reset by a
    // new revision.
    var outA by rememberSaveable { mutableStateOf("") }
    var inA by rememberSaveable { mutableStateOf("") }
    var posA by rememberSaveable { mutableStateOf("1") }
    var outB by rememberSaveable { mutableStateOf("") }
    var inB by rememberSaveable { mutableStateOf("") }
    var posB by rememberSaveable { mutableStateOf("9") }
    // Only fielding players who hold a position can leave the field.
    val onField = game.fieldingTeam.players.filter { it.id in game.fieldingPositions.values }
    // The order belongs to the fielding team: when the away team bats, this is the home order.
    val order = if (game.isTop) game.homeOrder.orEmpty() else game.awayOrder.orEmpty()
    // Replacements must come from players neither holding a position nor in that batting order.
    val bench = game.fieldingTeam.players.filter {
        it.id !in game.fieldingPositions.values && it.id !in order
    }
    // All four player ids are required; both positions always hold a value from their defaults.
    val ready = listOf(outA, inA, outB, inB).all { it.isNotBlank() }
    FormPage("双重换人", busy, ready, "save-double-switch", "保存", close, {
        save(
            Command(
                "doubleSwitch", playerID = outA, replacementID = inA,
                position = posA.toInt(), secondPlayerID = outB,
                secondReplacementID = inB, secondPosition = posB.toInt(),
            )
        )
    }) {
        Text("两名替补分别接管原棒次；守位可交叉调整。启用 DH 时请先处理投手／DH 关系。",
            fontSize = 12.sp)
        PlayerChoice("第一名退场", onField, outA) { outA = it }
        PlayerChoice("第一名替补", bench, inA) { inA = it }
        // Position keys are 1-based strings over the first rules.fielders names, which is why
        // posA.toInt() yields the position number sent in the command.
        Choices("第一名守位", ScoringOptions.positions.take(game.rules.fielders)
            .mapIndexed { i, p -> (i + 1).toString() to p }.toMap(), posA) { posA = it }
        PlayerChoice("第二名退场", onField, outB) { outB = it }
        PlayerChoice("第二名替补", bench, inB) { inB = it }
        Choices("第二名守位", ScoringOptions.positions.take(game.rules.fielders)
            .mapIndexed { i, p -> (i + 1).toString() to p }.toMap(), posB) { posB = it }
    }
}

@Composable
private fun ReviewEditor(
    game: Game,
    busy: Boolean,
    close: () -> Unit,
    save: (Command) -> Unit,
) {
    // An empty id shows the list; choosing an entry stores its id and opens the editor.
    var eventId by rememberSaveable { mutableStateOf("") }
    // An entry matches only while it is still incomplete, so once a review clears the flag this
    // becomes null and the list shows again.
    val entry = game.entries.firstOrNull { it.id == eventId && it.incomplete }
    if (entry == null) {
        FormPage("待确认记录", busy, false, "unused", "", close, {}) {
            game.entries.filter { it.incomplete }.forEach {
                CardBlock {
                    Text("${it.inning}局${if (it.isTop) "上" else "下"} · ${it.text}")
                    TextButton({ eventId = it.id }) { Text("复核") }
                }
            }
            if (game.entries.none { it.incomplete }) Text("没有待确认记录")
        }
        return
    }
    // Keying on the entry id gives each entry fresh draft state, so moving to another entry does
    // not carry over the previous title, note or outcome.
    key(entry.id) {
        var title by rememberSaveable { mutableStateOf(entry.text) }
        var note by rememberSaveable { mutableStateOf("") }
        var outcome by rememberSaveable { mutableStateOf("") }
        var fielder by rememberSaveable { mutableStateOf("") }
        // These three outcomes are placeholders, so an entry holding one must be given a real
        // outcome before it can be confirmed.
        val requiresOutcome = entry.outcome in listOf(
            Outcome.pending,
            Outcome.pendingOut,
            Outcome.other,
        )
        val validResolution = !requiresOutcome || outcome.isNotBlank()
        FormPage(
            "复核记录",
            busy,
            title.isNotBlank() && note.isNotBlank() && validResolution,
            "save-review",
            "确认",
            { eventId = "" },
            {
                // The outcome is sent by name and parsed with valueOf, or null when none was
                // picked. A fielder is sent only for an error, and null when left blank.
                save(
                    Command(
                        "review",
                        eventID = entry.id,
                        text = title,
                        reviewNote = note,
                        outcome = outcome.ifBlank { null }?.let(Outcome::valueOf),
                        playerID = if (outcome == "error") fielder.ifBlank { null } else null,
                    )
                )
            },
        ) {
            OutlinedTextField(
                title,
                { title = it },
                Modifier.fillMaxWidth().testTag("review-title"),
                label = { Text("记录描述") },
            )
            if (requiresOutcome) {
                // The placeholder outcomes are left out of the choices, so a review cannot resolve
                // to another unresolved state.
                val choices = Outcome.entries.filterNot {
                    it in listOf(Outcome.pending, Outcome.pendingOut, Outcome.other)
                }.associate { it.name to it.title }
                Choices("正式记分结果", choices, outcome) { outcome = it }
            }
            if (outcome == "error") {
                // The responsible fielder comes from the team fielding at the time of the entry
                // and must be one of its participants.
                val choices = (if (entry.isTop) game.home else game.away).players
                    .filter { player -> entry.participants.any { it.playerID == player.id } }
                PlayerChoice("当时失误责任人", choices, fielder) { fielder = it }
            }
            OutlinedTextField(
                note,
                { note = it },
                Modifier.fillMaxWidth().testTag("review-note"),
                label = { Text("复核说明") },
            )
            Text("正式结果必须与原打者去向一致；改变出局或垒况时，先用历史纠错重放。",
                fontSize = 12.sp)
        }
    }
}
