/*
 * Wraps editor state in a callable that accepts an Outcome. The eleven constructor values are held
 * as references, so any write PlayEditorChoose makes through the MutableState or MutableIntState
 * holders reaches the same objects the caller holds.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.Outcome

// Forwards a chosen outcome to PlayEditor's choose step with the editor's captured state.
class ChooseOutcome10(
    private val game: Game,
    private val cmd: Command,
    private val pro: Boolean,
    private val issue: MutableState<String?>,
    private val stage: MutableState<String>,
    private val contactReturnStage: MutableState<String>,
    private val contactFromReview: MutableState<Boolean>,
    private val typeChosen: MutableState<Boolean>,
    private val arrival: MutableIntState,
    private val json: MutableState<String>,
    private val save: (Command) -> Unit
) : (Outcome) -> Unit {
    /**
     * Arguments are positional. stage and contactReturnStage share a type, as do contactFromReview
     * and typeChosen, so swapping either pair would still compile. The inferred return type must
     * be Unit to satisfy the override.
     */
    override fun invoke(outcome: Outcome) = PlayEditorChoose(
        game, cmd, pro, issue, stage, contactReturnStage, contactFromReview,
        typeChosen, arrival, json, save, outcome
    )
}
