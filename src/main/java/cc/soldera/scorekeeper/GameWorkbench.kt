/*
 * The open game's scoring screen: GameWorkbench supplies the top bar and the pages opened from it,
 * each shown by a saveable flag or key, and WorkbenchBody lays out the situation, pitch buttons,
 * line score, field, actions and latest records with a custom measure policy. Pitches, plays,
 * runner moves, the clock and half endings go through a local helper that passes the game's
 * current revision to model.command and clears the open editor in its completion callback. Only
 * one body editor shows at a time, since a single string names it.
 */
package cc.soldera.scorekeeper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.PitchAction

/** The scoring workbench of the open game: the top bar with the game's actions, and its panels below. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GameWorkbench(model: ScorekeeperViewModel, game: Game) {
    // System back closes the game, the same as the top bar's back icon, instead of leaving the
    // screen by default.
    BackHandler(onBack = model::closeGame)
    var showRules by rememberSaveable { mutableStateOf(false) }
    var liveOpen by rememberSaveable { mutableStateOf(false) }
    // A page of the game's results (history, review, time, finish), over the results screen or alone.
    var resultsPage by rememberSaveable { mutableStateOf<String?>(null) }
    var showResults by rememberSaveable { mutableStateOf(false) }
    var poster by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = model::closeGame, modifier = Modifier.testTag("workbench-back"), content = AppLabels.backToGameIcon)
                },
                title = { Text("${game.away.name} ${game.awayRuns} : ${game.homeRuns} ${game.home.name}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    IconButton(onClick = { showRules = true }, content = AppLabels.rulesHelpIcon)
                    IconButton(onClick = { liveOpen = true }, content = AppLabels.liveShareIcon)
                    IconButton(onClick = { resultsPage = "history" }, modifier = Modifier.testTag("workbench-correction"), content = AppLabels.correctionIcon)
                    TextButton(onClick = { showResults = true }, modifier = Modifier.testTag("workbench-results"), content = AppLabels.resultsLabel)
                    IconButton(onClick = { poster = true }, modifier = Modifier.testTag("workbench-poster"), content = AppLabels.posterIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).testTag("workbench")) {
            WorkbenchBody(model, game)
        }
    }
    if (showRules) RulesScreen(model.showRuleExamples) { showRules = false }
    if (liveOpen) StandaloneLiveScreen(game, model.live) { liveOpen = false }
    if (poster) GamePosterScreen(game) { poster = false }
    // The results screen reports a page key through its callback and stays open beneath it, so
    // closing that page returns to the results; the correction icon opens "history" without the
    // results screen.
    if (showResults) GameResultsScreen(game, model, { showResults = false }) { resultsPage = it }
    // Keys other than these four show nothing; each page clears the key on close, and the time
    // editor also clears it when its command completes.
    when (resultsPage) {
        "history" -> CorrectionHistory(game, model) { resultsPage = null }
        "review" -> AdvancedPanel(game, model, { resultsPage = null }, "review")
        "time" -> MatchTimeEditor(game, model.busy, { resultsPage = null }) { model.command(it, game.revision) { resultsPage = null } }
        "finish" -> GameFinishPage(game, model) { resultsPage = null }
    }
}

/**
 * The open game's panels in the adaptive workbench layout: the situation with pitch entry, the line score, the
 * field, the game's actions and its latest records; the play editor, the runner editor and the advanced panel
 * open over them, and each saves through the model's command.
 */
@Composable
private fun WorkbenchBody(model: ScorekeeperViewModel, game: Game) {
    // Names the one editor open over the body; "" means none.
    var editor by rememberSaveable { mutableStateOf("") }
    var allEntries by rememberSaveable { mutableStateOf(false) }
    var confirmEndHalf by rememberSaveable { mutableStateOf(false) }
    val close = { editor = "" }
    // Each command carries the revision of the game this composition drew, and its completion
    // callback closes whatever editor is open.
    fun command(command: Command) = model.command(command, game.revision) { editor = "" }
    val busy = model.busy
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val viewport = maxHeight
        val density = LocalDensity.current
        val wide = LocalWorkbenchWide.current
        val fold = LocalSeparatingFold.current
        val origin = remember { mutableStateOf(Offset.Zero) }
        // The policy is rebuilt only when density, the wide flag, the fold or the viewport height
        // change; origin is one state object, handed to the policy and updated below with the
        // layout's window position, so moving the layout needs no rebuild.
        val policy = remember(density, wide, fold, viewport) { WorkbenchMeasurePolicy(density, wide, fold, false, viewport, origin) }
        // Layout hands the policy its children in emission order: the situation and pitch column,
        // the line score, the field, the actions and records column, then an empty box.
        Layout(
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${game.inning}局${if (game.isTop) "上" else "下"}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text("${game.balls} 坏 · ${game.strikes} 好 · ${game.outs} 出局", Modifier.testTag("workbench-count"), fontWeight = FontWeight.Bold)
                        TextButton(onClick = { editor = "advanced" }, modifier = Modifier.testTag("workbench-adjust"), content = WorkbenchLabels.adjustLabel)
                    }
                    Text("打者 #${game.batter.number} ${game.batter.name} · 投手 #${game.pitcher.number} ${game.pitcher.name}", Modifier.testTag("workbench-batter"), fontSize = 13.sp)
                    // Pitch buttons share the row equally, one per PitchAction entry, and are
                    // hidden once the game is final, as are the play, runner, clock and end-half
                    // actions.
                    if (!game.isFinal) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PitchAction.entries.forEach { action ->
                            OutlinedButton(onClick = { command(Command("pitch", action)) }, Modifier.weight(1f).testTag("pitch-${action.name}"), enabled = !busy, contentPadding = PaddingValues(4.dp)) {
                                Text(action.title, fontSize = 13.sp)
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!game.isFinal) Button(onClick = { editor = "play" }, Modifier.weight(1f).testTag("record-play"), enabled = !busy) { Text("记录击球与跑者") }
                        IconButton(onClick = model::undo, Modifier.testTag("undo"), enabled = !busy && game.canUndo) {
                            Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "撤销")
                        }
                        // Redo is possible while the journal holds entries past the cursor: with 8
                        // entries and cursor 6 two steps can be redone, at cursor 8 none.
                        IconButton(onClick = model::redo, Modifier.testTag("redo"), enabled = !busy && game.cursor < game.journal.size) {
                            Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = "恢复")
                        }
                    }
                }
                Surface(shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    WorkbenchLineScore(game, "workbench-linescore")
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SituationField(game, mode = SituationFieldMode.route)
                    // Bases are listed by index, first base first, and empty bases are skipped; a
                    // runner ID not found in the batting team prints with a blank name. Example:
                    // bases [null, "r7", null] gives "2 垒" followed by r7's name.
                    Text(
                        game.bases.mapIndexedNotNull { index, id ->
                            id?.let { runner -> "${index + 1} 垒 ${game.battingTeam.players.firstOrNull { it.id == runner }?.name.orEmpty()}" }
                        }.joinToString(" · ").ifBlank { "垒上无人" },
                        Modifier.testTag("workbench-bases"),
                        fontSize = 13.sp,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!game.isFinal) {
                        ProductActionRow("跑者／出局", tag = "record-runner", enabled = !busy) { editor = "runner" }
                        // The label and the command text both follow clockRunningSince: null sends
                        // "start", any other value sends "pause".
                        ProductActionRow(
                            if (game.clockRunningSince == null) "比赛计时" else "暂停计时",
                            tag = "workbench-clock",
                            enabled = !busy,
                        ) { command(Command("clock", text = if (game.clockRunningSince == null) "start" else "pause")) }
                        // This only opens the confirmation; the endHalf command is sent from the
                        // dialog below.
                        ProductActionRow("手动结束本半局", tag = "end-half", enabled = !busy) { confirmEndHalf = true }
                    }
                    // The performance sheet has no busy gate and stays available after the game is
                    // final.
                    ProductActionRow("打击表现／击球图", tag = "performance") { editor = "performance" }
                    ProductActionRow("局面／复核／延长赛", tag = "advanced-panel", enabled = !busy) { editor = "advanced" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("比赛记录", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // The toggle appears only with more than five records, since up to five
                        // already fit the collapsed view.
                        if (game.entries.size > 5) TextButton(onClick = { allEntries = !allEntries }, modifier = Modifier.testTag("history-all"), content = WorkbenchLabels.allEntriesLabel)
                    }
                    // Records are shown last first, and collapsed only the five latest appear.
                    game.entries.asReversed().let { if (allEntries) it else it.take(5) }.forEach { entry ->
                        Text("${entry.inning}局${if (entry.isTop) "上" else "下"} · ${entry.text}", Modifier.testTag("history-entry"), fontSize = 13.sp)
                    }
                }
                Box {}
            },
            modifier = Modifier.verticalScroll(rememberScrollState()).onGloballyPositioned { origin.value = it.positionInWindow() },
            measurePolicy = policy,
        )
    }
    // The play and runner editors hand back a Command that goes through the local helper; the
    // advanced panel gets the model, and the performance sheet gets model.games and close.
    when (editor) {
        "play" -> PlayEditor(game, busy, close) { command(it) }
        "runner" -> ProductRunnerEditor(game, busy, close) { command(it) }
        "advanced" -> AdvancedPanel(game, model, close)
        "performance" -> PerformanceSheet(game, model.games, close)
    }
    // The dialog is hidden before endHalf is sent, so it does not wait on the command's result.
    if (confirmEndHalf) AlertDialog(
        onDismissRequest = { confirmEndHalf = false },
        confirmButton = { TextButton(onClick = { confirmEndHalf = false; command(Command("endHalf")) }, modifier = Modifier.testTag("confirm-end-half")) { Text("确认交换攻守") } },
        dismissButton = { TextButton(onClick = { confirmEndHalf = false }) { Text("取消") } },
        title = { Text("结束本半局？") },
        text = { Text("请按现场情况确认交换攻守，保留当前比分和记录。") },
    )
}
