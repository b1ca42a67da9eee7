/*
 * Holds the state and step logic for a command editor in which the command lives as JSON text in a
 * Compose state. The initial-state helpers seed that state from an optional existing command.
 * chooseOutcome rebuilds the command for a picked outcome and picks the next named step, and
 * backStep and advanceStep move between steps. editorSubmit finalizes the command and either
 * passes it to onComplete or writes an issue into the message and jumps to a step. All of these
 * work on the same message, step, flag and text states passed in by the caller.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cc.soldera.core.Command
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.Observation
import cc.soldera.core.Outcome
import cc.soldera.core.gameJson

/**
 * Without an existing command, the text starts as a "play" command for a single, with the
 * decisions the engine suggests for that outcome.
 */
private fun initialEditorState(command: Command?, game: Game) = mutableStateOf(
    gameJson.encodeToString(
        Command.serializer(),
        command ?: Command(
            kind = "play", outcome = Outcome.single,
            decisions = MatchEngine.suggested(game, Outcome.single),
        ),
    ),
)

private fun MutableState<String>.readText() = value

/**
 * A new command starts at "entry", while an existing one opens straight at "review".
 */
private fun initialStep(command: Command?) = mutableStateOf(
    if (command == null) "entry" else "review",
)

private fun MutableState<String>.readStep() = value

private fun MutableIntState.readDestination() = intValue

/**
 * Uses the destination of the decision with origin 0, or 1 when there is no command or no such
 * decision; for example, decisions 0→2 and 1→3 give 2.
 */
private fun initialDestination(command: Command?) = mutableIntStateOf(
    command?.decisions?.find { decision -> decision.origin == 0 }?.destination ?: 1,
)

/**
 * This is true only when an existing command already carries an observation.
 */
private fun initialHasObservation(command: Command?) = mutableStateOf(command?.observation != null)

private fun MutableState<Boolean>.readChosen() = value

private fun MutableState<Boolean>.writeChosen(chosen: Boolean) {
    value = chosen
}

private fun emptyChoice() = mutableStateOf<String?>(null)

private fun MutableState<String?>.readMessage() = value

/**
 * This state and the one below both start at "entry" but are separate; backStep reads this one for
 * "catalog" and the other for "contact".
 */
private fun entryStep() = mutableStateOf("entry")

private fun MutableState<String>.readSaved() = value

private fun entryStepAlt() = mutableStateOf("entry")

private fun MutableState<String>.readDraft() = value

private fun falseFlag() = mutableStateOf(false)

private fun MutableState<Boolean>.readAlternateFlag() = value

private fun MutableState<Boolean>.writeAlternateFlag(alternate: Boolean) {
    value = alternate
}

private fun blankText() = mutableStateOf("")

private fun MutableState<String>.readInput() = value

private fun MutableState<String>.editorUpdate(
    message: MutableState<String?>, function: (Command) -> Command,
) {
    // Decodes the current text first, so a decode failure throws before anything is written and
    // the message is left as it was.
    val command = gameJson.decodeFromString(
        Command.serializer(),
        readText(),
    )
    writeText(gameJson.encodeToString(Command.serializer(), function(command)))
    // The message is cleared only after the new text has been written.
    message.writeMessage(null)
}

// Situation scoring always carries an observation; timing counts are kept only when the engine needs them.
private fun editorFinalCommand(
    command: Command,
    routedFromCatalog: Boolean,
    game: Game,
    candidate: Command = command,
) = candidate.copy(
    observation = if (routedFromCatalog) candidate.observation ?: Observation() else null,
    timingRunCounts = candidate.timingRunCounts
        .takeIf { MatchEngine.needsTiming(game, candidate) },
    scoringMode = if (routedFromCatalog) "situation" else "traditional",
)

/**
 * The local command below shadows the parameter. An observation issue is checked only in catalog
 * mode and wins over a general command issue, and it decides which step is shown.
 */
private fun editorSubmit(
    command: Command,
    routedFromCatalog: Boolean,
    game: Game,
    onComplete: (Command) -> Unit,
    chosen: MutableState<Boolean>,
    message: MutableState<String?>,
    step: MutableState<String>,
    candidate: Command = command,
) {
    val command = editorFinalCommand(command, routedFromCatalog, game, candidate)
    // A missing outcome is checked as Outcome.other, and a missing observation as an empty
    // Observation.
    val observationIssue = if (routedFromCatalog) productObservationIssue(
        game = game, observation = command.observation ?: Observation(),
        outcome = command.outcome ?: Outcome.other,
        typeChosen = chosen.readChosen(),
    ) else null
    val issue = observationIssue ?: productCommandIssue(game, command)
    if (issue == null) {
        onComplete(command)
    } else {
        message.writeMessage(issue)
        step.writeStep(if (observationIssue != null) "contact" else "review")
    }
}

// Applies the chosen outcome and moves on, submitting at once when no further step is needed.
private fun chooseOutcome(
    game: Game, command: Command, routedFromCatalog: Boolean, message: MutableState<String?>,
    step: MutableState<String>, previousStep: MutableState<String>, chosen: MutableState<Boolean>,
    manuallyChosen: MutableState<Boolean>, destination: MutableIntState, text: MutableState<String>,
    onComplete: (Command) -> Unit, selectedOutcome: Outcome,
) {
    // When the outcome is unavailable, the reason is shown and neither step nor text changes.
    productOutcomeUnavailable(game, selectedOutcome)?.also {
        message.writeMessage(it)
        return@chooseOutcome
    }
    // Stores the step being left in previousStep before any step is written.
    previousStep.writePrevStep(step.readStep())
    chosen.writeAlternateFlag(false)
    // Sacrifice outcomes fix the type. Otherwise a manually chosen earlier type is kept, or one is
    // derived from the out kind: flyOut with no manual choice gives "fly", and single gives null.
    val type = when (selectedOutcome) {
        Outcome.sacrificeBunt -> "bunt"
        Outcome.sacrificeFly -> "fly"
        else -> command.observation?.type?.takeIf { manuallyChosen.readChosen() }
            ?: when (selectedOutcome) {
                Outcome.groundOut -> "ground"
                Outcome.flyOut -> "fly"
                Outcome.lineOut -> "line"
                else -> null
            }
    }
    // In catalog mode, manuallyChosen stays true only when a type was found.
    if (routedFromCatalog) manuallyChosen.writeChosen(type != null)
    // A null type is recorded as "unknown".
    val observation = if (routedFromCatalog) Observation(type ?: "unknown") else null
    // In traditional mode, outcomes that need defense get a Fielding with an empty defensivePlay
    // to fill in.
    val fielding = if (!routedFromCatalog && productNeedsDefense(selectedOutcome)) {
        Fielding(defensivePlay = "")
    } else {
        null
    }
    val automaticRoles = MatchEngine.suggested(game, selectedOutcome)
    // Suggested decisions are sorted by origin. In traditional mode, the origin-0 decision takes
    // its destination from the destination state. Timing counts are reset.
    val candidate = command.copy(
        outcome = selectedOutcome,
        decisions = automaticRoles.sortedBy { it.origin }.map { decision ->
            decision.takeIf { it.origin != 0 || routedFromCatalog }
                ?: decision.copy(destination = destination.readDestination())
        },
        play = fielding,
        observation = observation,
        timingRunCounts = null,
    )
    // Rewrites the editor text through chooseCommand, which also clears the message.
    text.editorUpdate(message) { current -> candidate.chooseCommand(current) }
    // Catalog mode goes to "contact", then "defense" or "review" as needed, and otherwise "cause".
    step.writeStep(
        if (routedFromCatalog) {
            "contact"
        } else if (productNeedsDefense(selectedOutcome)) {
            "defense"
        } else if (productRequiresBasicReview(game, selectedOutcome)) {
            "review"
        } else {
            "cause"
        },
    )
    // Only the "cause" case submits at once, passing the candidate so it is what gets finalized;
    // manuallyChosen serves as the type-chosen flag.
    if (!routedFromCatalog && !productNeedsDefense(selectedOutcome) &&
        !productRequiresBasicReview(game, selectedOutcome)
    ) {
        editorSubmit(
            command, routedFromCatalog, game, onComplete, manuallyChosen, message,
            step, candidate,
        )
    }
}

// Moves the editor one step back, or leaves it from the entry step.
private fun backStep(
    onExit: () -> Unit, routedFromCatalog: Boolean, command: Command,
    message: MutableState<String?>, step: MutableState<String>, selection: MutableState<String>,
    alternate: MutableState<Boolean>, draft: MutableState<String>,
) {
    // Any shown message is cleared before moving back.
    message.writeMessage(null)
    // "entry" leaves the editor, "catalog" returns to the saved step, and "contact" returns to
    // "review" when the alternate flag is set, or else to the draft step. Steps with no entry
    // here, such as "review", fall back by mode and outcome.
    when (step.readStep()) {
        "process" -> step.writeStep("entry")
        "cause" -> step.writeStep("entry")
        "entry" -> onExit()
        "catalog" -> step.writeStep(selection.readSaved())
        "contact" -> step.writeStep(
            if (alternate.readAlternateFlag()) "review" else draft.readDraft(),
        )
        "processResult" -> step.writeStep("process")
        "defense" -> step.writeStep("cause")
        else -> step.writeStep(
            if (routedFromCatalog) "contact"
            else if (productNeedsDefense(command.outcome ?: Outcome.other)) "defense"
            else "cause",
        )
    }
}

// Moves the editor forward from the current step, showing the pending issue if there is one.
private fun advanceStep(
    observationGuidance: String?, reviewRequested: Boolean, commandIssue: String?,
    game: Game, command: Command, step: MutableState<String>, message: MutableState<String?>,
    alternate: MutableState<Boolean>, routedFromCatalog: Boolean, onComplete: (Command) -> Unit,
    chosen: MutableState<Boolean>,
) {
    // Only "defense", "contact" and "review" act here; from any other step nothing happens.
    when (step.readStep()) {
        "defense" -> if (commandIssue != null) {
            message.writeMessage(commandIssue)
        } else if (productRequiresBasicReview(game, command.outcome ?: Outcome.other)) {
            step.writeStep("review")
        } else {
            // Called without a candidate, so the given command itself is finalized.
            editorSubmit(
                command, routedFromCatalog, game, onComplete, chosen, message, step,
            )
        }
        "contact" -> if (observationGuidance != null) {
            // Guidance blocks moving on and stays on "contact" until it is resolved.
            message.writeMessage(observationGuidance)
        } else if (alternate.readAlternateFlag() || reviewRequested) {
            step.writeStep("review")
        } else {
            editorSubmit(
                command, routedFromCatalog, game, onComplete, chosen, message, step,
            )
        }
        "review" -> editorSubmit(
            command, routedFromCatalog, game, onComplete, chosen, message, step,
        )
    }
}
