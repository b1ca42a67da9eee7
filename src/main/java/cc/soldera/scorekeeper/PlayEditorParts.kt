package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Decision
import cc.soldera.core.Fielding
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
internal fun initialArrival(initial: Command?): Int = initial?.decisions?.find { it.origin == 0 }?.destination ?: 1

/** An edited play that already has an observation has its ball type chosen. */
internal fun initialTypeChosen(initial: Command?): Boolean = initial?.observation != null

/**
 * The command the play editor saves: situation scoring always carries an observation, traditional none;
 * timing counts are kept only when the engine needs them.
 */
internal fun finalCommand(draft: Command, isSituation: Boolean, game: Game): Command = draft.copy(
    observation = if (isSituation) draft.observation ?: Observation() else null,
    timingRunCounts = draft.timingRunCounts.takeIf { MatchEngine.needsTiming(game, draft) },
    recordingMethod = if (isSituation) "situation" else "traditional",
)

/**
 * One [ProductRunnerCard] per runner of [decisions], the batter last. A new destination or cause goes through
 * [destinationChanged] / [causeChanged]; [showCause] offers the cause and the runner's own route.
 */
@Composable
internal fun ProductRunnerCards(
    game: Game, decisions: List<Decision>, showCause: Boolean, reuse: Fielding?,
    expanded: MutableState<String?>, extraRoute: MutableState<String?>, update: ((Command) -> Command) -> Unit,
) {
    val updateDecisions: ((List<Decision>) -> List<Decision>) -> Unit = { productUpdateDecisions(update, it) }
    decisions.sortedByDescending { it.origin }.forEach { decision ->
        val player = game.battingTeam.players.firstOrNull { it.id == decision.playerID }
        ProductRunnerCard(decision, expanded, expanded.value == decision.playerID, { next ->
            when {
                next.destination != decision.destination -> destinationChanged(showCause, updateDecisions, decision, "${next.destination}")
                next.cause != decision.cause -> causeChanged(updateDecisions, decision, next.cause)
                else -> modifyDecision(updateDecisions, decision) { next }
            }
        }, showCause, extraRoute, reuse, game, player?.let { "#${it.number} ${it.name}" }.orEmpty())
    }
}

/** Rewrites [decision]'s runner in the list [update] hands over. */
internal fun modifyDecision(update: ((List<Decision>) -> List<Decision>) -> Unit, decision: Decision, transform: (Decision) -> Decision) =
    update { decisions -> decisions.map { if (it.playerID == decision.playerID) transform(it) else it } }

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
        ProductRunnerCards(game, runnerCommand.decisions.orEmpty(), false, null, remember { mutableStateOf(null) }, remember { mutableStateOf(null) }, update)
    }
    if (preparedCommand != null && MatchEngine.needsTiming(game, preparedCommand)) {
        ProductTimingChoice(runnerCommand.timingRunCounts) { value -> update { it.copy(timingRunCounts = value) } }
    }
    if (preparedCommand != null && previewGame != null) ProductPlayPreview(game, preparedCommand, previewGame)
    validationError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    TextButton(onClick = dismiss, content = cancelRunLabel)
}
