/*
 * Holds the play editor's callbacks and two small composables as separate private functions. The
 * callbacks receive the editor's state holders (mode, noteDraft, rampNotation, rejected,
 * manualFielderIndex, fieldersText) as parameters rather than capturing them. Changes to the
 * command go through PlayEditorUpdate with a Command-to-Command transform. Outcome choices go
 * through PlayEditorChoose. The other steps hand a state holder and a fixed string or value to the
 * PlayEditorLambda helpers. The composables render an observation's location line and the inning,
 * outs and batter context.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Decision
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.Observation
import cc.soldera.core.Outcome

/**
 * Two steps in a fixed order: mode gets "entry" through PlayEditorLambda25 before noteDraft gets
 * "catalog" through PlayEditorLambda8.
 */
private fun PlayEditorLambda108Lambda53Lambda52Lambda51(
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
) {
    PlayEditorLambda25(mode, "entry")
    PlayEditorLambda8(noteDraft, "catalog")
}

private fun PlayEditorLambda108Lambda56Lambda55(mode: MutableState<String>) {
    PlayEditorLambda8(mode, "process")
}

/**
 * Passes every argument to PlayEditorChoose unchanged and fixes the outcome to Outcome.other. Two
 * other callbacks in this file make the identical call.
 */
private fun PlayEditorLambda108Lambda58Lambda57(
    game: Game,
    command: Command,
    includeNotation: Boolean,
    showAlternatives: MutableState<Boolean>,
    noteDraft: MutableState<String>,
    mode: MutableState<String>,
    rampNotation: MutableState<String>,
    rejected: MutableState<Boolean>,
    manualFielderIndex: MutableIntState,
    fieldersText: MutableState<String>,
    onEdit: (Command.() -> Command) -> Unit,
) {
    PlayEditorChoose(
        game,
        command,
        includeNotation,
        showAlternatives,
        noteDraft,
        mode,
        rampNotation,
        rejected,
        manualFielderIndex,
        fieldersText,
        onEdit,
        Outcome.other,
    )
}

/**
 * Runs three steps in order: it stores the picked index, passes null for fieldersText, then passes
 * "cause" for mode. Here fieldersText is declared as a nullable String, so the null argument
 * type-checks.
 */
private fun PlayEditorLambda108Lambda61Lambda60(
    manualFielderIndex: MutableIntState,
    fieldersText: MutableState<String?>,
    mode: MutableState<String>,
    it: Int,
) {
    PlayEditorLambda13(manualFielderIndex, it)
    PlayEditorLambda21(fieldersText, null)
    PlayEditorLambda8(mode, "cause")
}

private fun PlayEditorLambda108Lambda63Lambda62(
    game: Game,
    command: Command,
    includeNotation: Boolean,
    showAlternatives: MutableState<Boolean>,
    noteDraft: MutableState<String>,
    mode: MutableState<String>,
    rampNotation: MutableState<String>,
    rejected: MutableState<Boolean>,
    manualFielderIndex: MutableIntState,
    fieldersText: MutableState<String>,
    onEdit: (Command.() -> Command) -> Unit,
) {
    PlayEditorChoose(
        game,
        command,
        includeNotation,
        showAlternatives,
        noteDraft,
        mode,
        rampNotation,
        rejected,
        manualFielderIndex,
        fieldersText,
        onEdit,
        Outcome.other,
    )
}

/**
 * Forwards like the Outcome.other callbacks, but the outcome comes from the selected ProductCause.
 */
private fun PlayEditorLambda108Lambda66Lambda65Lambda64(
    cause: ProductCause,
    game: Game,
    command: Command,
    includeNotation: Boolean,
    showAlternatives: MutableState<Boolean>,
    noteDraft: MutableState<String>,
    mode: MutableState<String>,
    rampNotation: MutableState<String>,
    rejected: MutableState<Boolean>,
    manualFielderIndex: MutableIntState,
    fieldersText: MutableState<String>,
    onEdit: (Command.() -> Command) -> Unit,
) {
    PlayEditorChoose(
        game,
        command,
        includeNotation,
        showAlternatives,
        noteDraft,
        mode,
        rampNotation,
        rejected,
        manualFielderIndex,
        fieldersText,
        onEdit,
        cause.outcome,
    )
}

private fun PlayEditorLambda108Lambda68Lambda67(fieldersText: MutableState<String>, it: String) {
    PlayEditorLambda37(fieldersText, it)
}

private fun PlayEditorLambda108Lambda75Lambda74(
    rejected: MutableState<Boolean>,
    observation: Observation,
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
    rampNotation: MutableState<String>,
    type: String,
) {
    // rejected is set to true before the command is edited.
    PlayEditorLambda17(rejected, true)
    PlayEditorUpdate(
        mode,
        noteDraft,
    ) {
        // The result is copied onto the observation passed in as a parameter, not onto the current
        // command's observation. Any other changes the current command holds in its observation
        // are replaced by that copy.
        it.copy(observation = observation.copy(result = type))
    }
    PlayEditorLambda8(rampNotation, "processResult")
}

private fun PlayEditorLambda108Lambda78Lambda77(
    rampNotation: MutableState<String>,
    noteDraft: MutableState<String>,
) {
    PlayEditorLambda25(rampNotation, "processResult")
    PlayEditorLambda8(noteDraft, "catalog")
}

private fun PlayEditorLambda108Lambda80Lambda79(
    game: Game,
    command: Command,
    includeNotation: Boolean,
    showAlternatives: MutableState<Boolean>,
    noteDraft: MutableState<String>,
    mode: MutableState<String>,
    rampNotation: MutableState<String>,
    rejected: MutableState<Boolean>,
    manualFielderIndex: MutableIntState,
    fieldersText: MutableState<String>,
    onEdit: (Command.() -> Command) -> Unit,
) {
    PlayEditorChoose(
        game,
        command,
        includeNotation,
        showAlternatives,
        noteDraft,
        mode,
        rampNotation,
        rejected,
        manualFielderIndex,
        fieldersText,
        onEdit,
        Outcome.other,
    )
}

private fun PlayEditorLambda108Lambda82Lambda81(rejected: MutableState<Boolean>) {
    PlayEditorLambda17(rejected, true)
}

private fun PlayEditorLambda108Lambda85Lambda84(
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
    transform: Observation.() -> Observation,
) {
    // A command with no observation starts from a default Observation(), so the transform always
    // has a receiver. For example, with observation null, the transform runs on Observation() and
    // its return value is stored.
    PlayEditorUpdate(
        mode,
        noteDraft,
    ) { current ->
        current.copy(observation = (current.observation ?: Observation()).transform())
    }
}

private fun PlayEditorLambda108Lambda90Lambda89(
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
    transform: Fielding.() -> Fielding,
) {
    // A missing fielding starts as Fielding(note = ""). The transform's return value replaces the
    // field, while the rest of the command is kept by copy.
    PlayEditorUpdate(
        mode,
        noteDraft,
    ) { current ->
        current.copy(fielding = (current.fielding ?: Fielding(note = "")).transform())
    }
}

private fun PlayEditorLambda108Lambda95Lambda94(
    rejected: MutableState<Boolean>,
    rampNotation: MutableState<String>,
) {
    // rejected is set through PlayEditorLambda33 here, while the other callbacks in this file use
    // PlayEditorLambda17 for it.
    PlayEditorLambda33(rejected, true)
    PlayEditorLambda8(rampNotation, "contact")
}

@Composable
private fun RowScope.PlayEditorLambda108Lambda96(observation: Observation) {
    // Shows the location summary followed by a fixed edit label, at 12sp.
    Text("${productLocationSummary(observation)} · 修改球场记录", fontSize = 12.sp)
}

private fun PlayEditorLambda108Lambda99Lambda98Lambda97(rampNotation: MutableState<String>) {
    PlayEditorLambda8(rampNotation, "defense")
}

/**
 * A null decisions list is treated as empty before the transform runs. For example, a transform
 * that appends one Decision turns null into a one-element list.
 */
private fun PlayEditorLambda108Lambda102Lambda101(
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
    transform: List<Decision>.() -> List<Decision>,
) {
    PlayEditorUpdate(
        mode,
        noteDraft,
    ) { current ->
        // Editing the decisions also clears the wild pitch flag.
        current.copy(decisions = (current.decisions ?: emptyList()).transform(), wildPitch = null)
    }
}

private fun PlayEditorLambda108Lambda105Lambda104(
    mode: MutableState<String>,
    noteDraft: MutableState<String>,
    checked: Boolean,
) {
    // Stores checked as given. A later decisions edit resets this value to null.
    PlayEditorUpdate(
        mode,
        noteDraft,
    ) {
        it.copy(wildPitch = checked)
    }
}

@Composable
private fun ProductPlayContext(game: Game) {
    // isTop selects 上 or 下 after the inning number. For example, inning 3, isTop false, 2 outs and
    // batter number 7 render as "第 3 局下 · 2 出局 · 打者 #7" followed by the batter's name. The testTag
    // lets UI tests find this text.
    Text(
        "第 ${game.inning} 局${if (game.isTop) "上" else "下"} · ${game.outs} 出局 · 打者 #${game.batter.number} ${game.batter.name}",
        modifier = Modifier.testTag("play-context"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
