package cc.soldera.scorekeeper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.ScoringOptions
import cc.soldera.core.gameJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Product runner editor screen: it keeps the runner's command as text, decodes it, checks whether
// the edited runner can be saved, and hands the result to the product page.
@Composable
fun ProductRunnerEditor(
    game: Game,
    busy: Boolean,
    dismiss: () -> Unit,
    initial: Command? = null,
    save: (Command) -> Unit
) {
    // Keyed on game id and revision, so the draft resets when the game changes. The command is
    // kept as JSON text so it can be saved across recreation. Empty text means no command yet.
    var commandText by rememberSaveable(game.id, game.revision) {
        mutableStateOf(initial?.let { gameJson.encodeToString(it) }.orEmpty())
    }
    val runnerCommand = remember(commandText) { commandText.ifEmpty { null }?.let { gameJson.decodeFromString<Command>(it) } }
    var completed by rememberSaveable(game.id, game.revision) { mutableStateOf(initial == null) }
    // Decodes the current command text, applies the change and stores it back as text.
    fun update(transform: (Command) -> Command) {
        // With no command yet, the transform starts from a blank runner command.
        commandText = gameJson.encodeToString(transform(runnerCommand ?: Command("runner")))
    }
    val runners = ScoringOptions.runnerEvents.filterKeys { ScoringOptions.runnerAllowed(game.rules.mode, it) }
    // Timing run counts are kept only when the engine needs timing for this command, and are
    // cleared otherwise.
    val preparedCommand = runnerCommand?.let { command ->
        command.copy(timingRunCounts = command.takeIf { MatchEngine.needsTiming(game, it) }?.timingRunCounts)
    }
    val validationError = if (completed || preparedCommand == null) null else productCommandIssue(game, preparedCommand)
    // A command the engine rejects gives no preview instead of crashing the screen.
    val previewGame = if (completed || preparedCommand == null) null else runCatching { MatchEngine.apply(game, preparedCommand) }.getOrNull()
    ProductPage(
        title = if (completed) "跑者／出局" else "跑者现在在哪？",
        busy = busy,
        close = {
            when {
                // For a new runner, back returns to the completed view rather than closing the
                // editor.
                !completed && initial == null -> completed = true
                else -> dismiss()
            }
        },
        backLabel = if (completed) "取消" else "返回",
        primaryLabel = when {
            completed -> ""
            initial == null -> "确认跑者变化"
            else -> "保存跑者修改"
        },
        primaryEnabled = preparedCommand != null && validationError == null,
        primaryTag = "save-runner",
        onPrimary = { preparedCommand?.takeIf { validationError == null }?.let(save) },
    ) {
        runnerEditorContent(game, runners, runnerCommand, ::update, previewGame, preparedCommand, validationError, dismiss, busy, { completed }, { completed = it })
    }
}
