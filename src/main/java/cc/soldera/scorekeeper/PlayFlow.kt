/*
 * A Compose editor that records a new play or edits an existing one by walking a draft `Command`
 * through named phases until it is handed to `save`. The draft, the phase and the other UI flags
 * are saved state keyed by `game.id` and `game.revision`, so a new revision starts them over from
 * `initial`. Choosing an outcome fills in the engine's suggested runner decisions and picks the
 * next phase. The page's back button steps between phases, and its primary button is enabled only
 * when that phase's issue check is null. In review, the engine applies the command to the game to
 * show a preview.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.Observation
import cc.soldera.core.Outcome
import cc.soldera.core.ScoringOptions
import cc.soldera.core.gameJson

@Composable
fun PlayEditor(
    game: Game,
    busy: Boolean,
    dismiss: () -> Unit,
    initial: Command? = null,
    onNeedsCorrection: (() -> Unit)? = null,
    save: (Command) -> Unit,
) {
    // `&&` binds tighter than `||`, so the rules' `recordingMethod` only decides for a new play;
    // an edited command counts as situation scoring when it has an observation or its own method
    // is "situation".
    val isSituation = initial?.observation != null || initial == null && game.rules.recordingMethod == "situation" || initial?.recordingMethod == "situation"
    // The draft is kept as a JSON string so it can survive saved-state restoration;
    // `initialDraftJson` seeds it only when the game id or revision changes.
    var draftJson by rememberSaveable(game.id, game.revision) { mutableStateOf(initialDraftJson(initial, game)) }
    // Decoding is cached per JSON string, so each edit made through `change` causes one decode.
    val draft = remember(draftJson) {
        gameJson.decodeFromString(Command.serializer(), draftJson)
    }
    var phase by rememberSaveable(game.id, game.revision) { mutableStateOf(initialPhase(initial)) }
    var arrival by rememberSaveable(game.id, game.revision) { mutableIntStateOf(initialArrival(initial)) }
    var typeChosen by rememberSaveable(game.id, game.revision) { mutableStateOf(initialTypeChosen(initial)) }

    // The runner state holders are passed whole to `ProductRunnerCards` so it can both read and
    // write them; `expandedRunner` is set back to "" when the contact phase moves on to review.
    val expandedRunner = rememberSaveable(game.id, game.revision) { mutableStateOf<String?>("") }
    val selectedExtraRunner = rememberSaveable(game.id, game.revision) { mutableStateOf<String?>(null) }
    var noteText by rememberSaveable(game.id, game.revision) { mutableStateOf("") }
    var customOutcome by rememberSaveable(game.id, game.revision) { mutableStateOf("") }
    var askNextRunner by rememberSaveable(game.id, game.revision) { mutableStateOf(false) }
    var confirmOverwrite by rememberSaveable(game.id, game.revision) { mutableStateOf(false) }

    // A draft without an observation is checked and edited as a default `Observation()`.
    val observation = draft.observation ?: Observation()
    val observationIssue = productObservationIssue(game, observation, draft.outcome ?: Outcome.other, typeChosen)
    // Checks run in order: a blank status comes first; then an error outcome needs an
    // `errorPosition` unless the status is "pending"; otherwise the message of any exception from
    // `validate` becomes the issue. A draft without fielding has no issue.
    val defenseReviewIssue = draft.fielding?.let { fielding ->
        when {
            fielding.status.isBlank() -> "请点选守备员，或明确标记待补。"
            draft.outcome == Outcome.error && fielding.status != "pending" && fielding.errorPosition == null -> "请在球场点选失误责任人。"
            else -> runCatching { fielding.validate(game.rules) }.exceptionOrNull()?.message
        }
    }
    // The command is rebuilt from the draft on every recomposition, so the preview and the checks
    // always match the current edits.
    val command = finalCommand(draft, isSituation, game)
    // A failure in `MatchEngine.apply` becomes null, so the preview is simply left out.
    val review = if (phase == "review") runCatching { MatchEngine.apply(game, command) }.getOrNull() else null
    // In situation scoring, an observation issue is reported ahead of any command issue.
    val reviewIssue = if (phase == "review") ((if (isSituation) observationIssue else null) ?: productCommandIssue(game, command)) else null
    // Runners need checking when editing, when anyone is on base, or when the outcome can move runners.
    val canRecordRunner = initial != null || game.bases.any { it != null } || draft.outcome in listOf(
        Outcome.error,
        Outcome.fieldersChoice,
        Outcome.runnerTagOut,
        Outcome.infieldFly,
        Outcome.pending,
        Outcome.pendingOut,
        Outcome.other,
    )
    // Any phase not listed falls back to the all-hits title.
    val title = when (phase) {
        "review" -> "核对本球"
        "process" -> "是什么球？"
        "cause" ->"发生了什么？"
        "contact" -> productOutcomeTitle(draft.outcome ?: Outcome.other)
        "processResult" -> "${ScoringOptions.ballTypes[observation.type].orEmpty()} · 结果"
        "defense" -> "${draft.outcome?.title.orEmpty()} · 守备"
        "entry" -> "记录击球"
        else -> "全部击球"
    }

    // Writes the transformed draft back as JSON. The new draft becomes visible on the next
    // recomposition.
    fun change(transform: (Command) -> Command) {
        draftJson = gameJson.encodeToString(Command.serializer(), transform(draft))
    }
    // Takes the outcome with the engine's suggested runners. Situation scoring goes on to the
    // contact; a traditional play goes to its defense or review, or is saved when it needs neither.
    fun choose(outcome: Outcome) {
        // Clearing `timingRunCounts` stops a timing choice made for an earlier outcome from
        // carrying over. Only a traditional play that needs defense starts with an empty-status
        // `Fielding`.
        val next = draft.copy(
            outcome = outcome,
            decisions = MatchEngine.suggested(game, outcome),
            fielding = if (!isSituation && productNeedsDefense(outcome)) Fielding(status = "") else null,
            observation = if (isSituation) observation else null,
            timingRunCounts = null,
        )
        // The save branch below uses `next` directly, because `draft` still holds the old value
        // until recomposition.
        draftJson = gameJson.encodeToString(Command.serializer(), next)
        when {
            isSituation -> phase = "contact"
            productNeedsDefense(outcome) -> phase = "defense"
            productRequiresBasicReview(game, outcome) -> phase = "review"
            else -> save(finalCommand(next, isSituation, game))
        }
    }
    // Renders the body for one phase; every action inside changes `phase` or edits the draft.
    @Composable
    fun playContent(current: String) {
        when (current) {
            "process" -> {
                // In situation scoring, picking an arrival moves on to the causes for it.
                // Otherwise a fixed grid of common outcomes calls `choose`.
                if (isSituation) ProductArrivalGrid { arrival = it; phase = "cause" }
                else ProductOutcomeGrid(game, listOf(Outcome.single, Outcome.double_, Outcome.triple, Outcome.homeRun, Outcome.groundOut, Outcome.flyOut, Outcome.lineOut, Outcome.error), "outcome", ::choose)
                TextButton(onClick = { phase = "entry" }, content = allHitsLabel)
            }
            "cause" -> {
                ProductArrivalSummary(arrival)
                // A cause is disabled whenever `productOutcomeUnavailable` returns a reason for
                // its outcome.
                productCauses(game, arrival).forEach { cause ->
                    ProductActionRow(cause.title, cause.detail, tag = "cause-${cause.outcome.name}", enabled = productOutcomeUnavailable(game, cause.outcome) == null) { choose(cause.outcome) }
                }
            }
            "entry" -> {
                OutlinedTextField(customOutcome, { customOutcome = it }, Modifier.fillMaxWidth(), placeholder = searchPlaceholder)
                // A blank search lists every outcome; otherwise the trimmed text must appear
                // inside an outcome's title.
                ProductOutcomeGrid(game, Outcome.entries.filter { customOutcome.isBlank() || customOutcome.trim() in it.title }, "outcome", ::choose)
            }
            "contact" -> if (isSituation) {
                ProductObservationEditor(game, observation, draft.outcome ?: Outcome.other, { typeChosen = true }, typeChosen) { transform ->
                    change { it.copy(observation = transform(it.observation ?: Observation())) }
                }
            } else Text(productOutcomeTitle(draft.outcome ?: Outcome.other))
            "processResult" -> ProductBallTypeGrid(game, observation.type.takeIf { typeChosen }) { type ->
                typeChosen = true
                // `typeChosen` is set first, so the observation check treats the type as picked on
                // the next pass.
                change { it.copy(observation = observation.copy(type = type)) }
            }
            "defense" -> ProductFieldingEditor(game, draft.fielding ?: Fielding(status = ""), draft.outcome == Outcome.homeRun, draft.outcome == Outcome.error) { transform ->
                change { it.copy(fielding = transform(it.fielding ?: Fielding(status = ""))) }
            }
            "review" -> {
                // The runner cards use the draft's fielding and fall back to the fielding recorded
                // in the observation.
                ProductRunnerCards(game, draft.decisions.orEmpty(), true, draft.fielding ?: observation.fielding, expandedRunner, selectedExtraRunner, ::change)
                if (MatchEngine.needsTiming(game, command)) ProductTimingChoice(draft.timingRunCounts) { value -> change { it.copy(timingRunCounts = value) } }
                review?.let { ProductPlayPreview(game, command, it) }
                reviewIssue?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        }
    }

    // Back goes from cause, entry and defense to process; from review and processResult to
    // contact; and from contact to cause (situation) or process. Only the process phase dismisses
    // the editor.
    ProductPage(
        title = title,
        busy = busy,
        close = {
            when (phase) {
                "process" -> dismiss()
                "cause" -> phase = "process"
                "entry" -> phase = "process"
                "contact" -> phase = if (isSituation) "cause" else "process"
                "defense" -> phase = "process"
                "processResult" -> phase = "contact"
                "review" -> phase = "contact"
                else -> {}
            }
        },
        backLabel = when (phase) { "entry" -> "取消"; else -> "返回" },
        primaryLabel = when (phase) {
            "defense" -> if (productRequiresBasicReview(game, draft.outcome ?: Outcome.other)) "下一步 · 核对跑者" else "确认本球"
            "contact" -> when {
                // The label order matches `onPrimary`: `askNextRunner` leads to a save, and
                // `canRecordRunner` leads to review.
                askNextRunner -> "完成修改"
                canRecordRunner -> "下一步 · 核对跑者"
                else -> "完成本球"
            }
            "review" -> if (initial == null) "确认本球" else "保存本球修改"
            else -> ""
        },
        primaryEnabled = when (phase) {
            "review" -> reviewIssue == null
            "contact" -> observationIssue == null
            "defense" -> defenseReviewIssue == null
            else -> false
        },
        primaryTag = when (phase) {
            "contact" -> if (askNextRunner || canRecordRunner) "play-next" else "save-play"
            "defense" -> "play-next"
            else -> "save-play"
        },
        onPrimary = {
            when (phase) {
                "contact" -> if (observationIssue == null) {
                    // When runners need checking, the editor opens review with `expandedRunner`
                    // reset. Otherwise it clears `askNextRunner` and saves straight away.
                    if (!askNextRunner && canRecordRunner) {
                        expandedRunner.value = ""
                        phase = "review"
                    } else {
                        askNextRunner = false
                        save(finalCommand(draft, isSituation, game))
                    }
                }
                "defense" -> if (defenseReviewIssue == null) {
                    // A defense phase goes on to review only when the outcome requires a basic
                    // review; otherwise the play is saved now.
                    if (productRequiresBasicReview(game, draft.outcome ?: Outcome.other)) {
                        phase = "review"
                    } else {
                        save(finalCommand(draft, isSituation, game))
                    }
                }
                "review" -> save(finalCommand(draft, isSituation, game))
            }
        },
        scrollable = true,
        contentKey = phase,
    ) {
        // `contentKey` is the phase, so the page treats each phase as a separate body.
        playContent(phase)
    }
}
