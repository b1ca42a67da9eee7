package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Decision
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.Observation
import cc.soldera.core.gameJson

/** True while a product editor is drawn inside the workbench's task pane instead of its own page. */
internal val localProductTaskEmbedded = compositionLocalOf { false }

internal fun setRunnerCauseMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/** The play editor's draft as JSON: the edited command, or a new play with no outcome yet. */
internal fun initialDraftJson(initial: Command?, game: Game): String =
    gameJson.encodeToString(Command.serializer(), initial ?: Command("play"))

/** An edited play opens at its review; a new one starts with what kind of ball it was. */
internal fun initialPhase(initial: Command?): String = if (initial == null) "process" else "review"

/** Where the batter arrived: the edited play's batter decision, else first base. */
internal fun initialLastCommand(initial: Command?): Int = initial?.decisions?.find { it.origin == 0 }?.destination ?: 1

/** An edited play that already has an observation has its ball type chosen. */
internal fun initialReplacingExisting(initial: Command?): Boolean = initial?.observation != null

/**
 * The command the play editor saves: situation scoring always carries an observation, traditional none;
 * timing counts are kept only when the engine needs them.
 */
internal fun finalCommand(draft: Command, isSituation: Boolean, game: Game): Command = draft.copy(
    observation = if (isSituation) draft.observation ?: Observation() else null,
    timingRunCounts = draft.timingRunCounts.takeIf { MatchEngine.needsTiming(game, draft) },
    recordingMethod = if (isSituation) "situation" else "traditional",
)

/** Where each runner of [decisions] ends up: stays, a later base, scores or is out. */
@Composable
internal fun ProductDecisionGrid(game: Game, decisions: List<Decision>, change: (List<Decision>) -> Unit) {
    decisions.sortedByDescending { it.origin }.forEach { decision ->
        val player = game.battingTeam.players.firstOrNull { it.id == decision.playerID }
        Text(
            "${if (decision.origin == 0) "打者" else "${decision.origin} 垒跑者"} · ${player?.let { "#${it.number} ${it.name}" }.orEmpty()}",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        val options = linkedMapOf<String, String>()
        if (decision.origin > 0) options["0"] = productDestinationTitle(0)
        ((decision.origin + 1).coerceAtLeast(1)..4).forEach { options["$it"] = productDestinationTitle(it) }
        options["-1"] = productDestinationTitle(-1)
        ProductOptionGrid("最终位置-${decision.origin}", options, decision.destination.toString(), columns = 3) { value ->
            change(decisions.map { if (it.playerID == decision.playerID) it.copy(destination = value.toInt()) else it })
        }
    }
}

/**
 * The runner editor's body: first the runner events to choose from, then where each runner ends up,
 * the timing of a run on a third out, the state after saving and what keeps it from saving.
 */
@Composable
internal fun runnerEditorContent(
    game: Game,
    runners: Map<String, String>,
    runnerCommand: Command?,
    update: ((Command) -> Command) -> Unit,
    previewGame: Game?,
    preparedCommand: Command?,
    validationError: String?,
    dismiss: () -> Unit,
    busy: Boolean,
    completed: () -> Boolean,
    setCompleted: (Boolean) -> Unit,
) {
    if (completed() || runnerCommand == null) {
        runnerOnlyHint()
        runners.forEach { (kind, label) ->
            ProductActionRow(label, tag = "runner-event-$kind", enabled = !busy) {
                update { MatchEngine.runnerCommand(game, kind) }
                setCompleted(false)
            }
        }
        return
    }
    Text(runnerCommand.runnerKind?.let { runners[it] }.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Column {
        ProductDecisionGrid(game, runnerCommand.decisions.orEmpty()) { decisions -> update { it.copy(decisions = decisions) } }
    }
    if (preparedCommand != null && MatchEngine.needsTiming(game, preparedCommand)) {
        ProductTimingChoice(runnerCommand.timingRunCounts) { value -> update { it.copy(timingRunCounts = value) } }
    }
    if (preparedCommand != null && previewGame != null) ProductPlayPreview(game, preparedCommand, previewGame)
    validationError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    TextButton(onClick = dismiss, content = cancelRunLabel)
}
