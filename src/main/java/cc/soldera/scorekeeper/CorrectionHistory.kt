/*
 * Lists the game's commands, taken from the journal up to its cursor or from the open draft, and
 * lets each be edited, removed or surrounded by an inserted pitch. Without a draft, the record
 * editor saves one change straight through model.correct. Once a draft exists, every change goes
 * through edit, which stores it in memory and, for non-practice games, in the repository. A
 * preview recomputed from game and draft gates saving. Page state is keyed on game.id, so
 * switching games resets it.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.CorrectionDraft
import cc.soldera.core.CorrectionPreview
import cc.soldera.core.Game
import cc.soldera.core.History
import cc.soldera.core.PitchAction
import cc.soldera.core.RecordedCommand

/**
 * 纠正记录: the open game's history. A record is checked and replaced on its own through
 * ScorekeeperViewModel.correct; additions, deletions and edits gather in a correction draft the
 * repository keeps, previewed against the game and committed with a reason.
 */
@Composable
internal fun CorrectionHistory(game: Game, model: ScorekeeperViewModel, close: () -> Unit) {
    var editing by rememberSaveable(game.id) { mutableStateOf<Int?>(null) }
    var inserting by rememberSaveable(game.id) { mutableStateOf<Int?>(null) }
    var discarding by rememberSaveable(game.id) { mutableStateOf(false) }
    var reason by rememberSaveable(game.id) { mutableStateOf("") }
    // draft lives only in memory and is lost when the activity is recreated; savedDraft is
    // reloaded from the repository, so the resume button brings it back.
    var draft by remember(game.id) { mutableStateOf<CorrectionDraft?>(null) }
    var savedDraft by remember(game.id) { mutableStateOf<CorrectionDraft?>(null) }
    // Practice games never load or store a draft, so for them savedDraft is set only by edit.
    LaunchedEffect(game.id) { if (!game.practice) savedDraft = model.repository.loadCorrectionDraft(game.id) }
    // Null while no draft is open and before the first preview has been produced, which keeps
    // saving disabled.
    val preview by produceState<CorrectionPreview?>(null, game, draft) { value = draft?.let { previewCorrection(game, it) } }
    // Only the first cursor records are listed; with five journal records and cursor 3, records 4
    // and 5 are not shown.
    val records = draft?.records ?: game.journal.take(game.cursor)

    // Every change to the draft is kept in the repository, so it outlives the screen.
    fun edit(next: () -> CorrectionDraft) = runCatching(next)
        .onSuccess { draft = it; savedDraft = it; if (!game.practice) model.saveCorrectionDraft(it) }
        .onFailure { model.error = it.message }

    ProductPage("纠正记录", model.busy, close, closeTag = "close-correction") {
        if (draft == null && savedDraft != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Resuming also restores the draft's reason into the field, or empties it when the
            // draft has none.
            TextButton({ draft = savedDraft; reason = savedDraft?.reason.orEmpty() }, Modifier.testTag("resume-correction-draft")) { Text("继续上次纠错草稿") }
            TextButton({ discarding = true }, Modifier.testTag("discard-correction-draft")) { Text("放弃纠错草稿") }
        }
        records.forEachIndexed { index, record ->
            CardBlock(Modifier.testTag("correction-record-$index")) {
                Text("${index + 1}. ${recordTitle(game, record)}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Records without a context show no inning line; isTop picks the top (上) or bottom
                // (下) half.
                record.context?.let { Text("${it.inning}局${if (it.isTop) "上" else "下"}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                if (record.id == preview?.conflictID) Text(preview?.conflict.orEmpty(), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                TextButton({ editing = index }, Modifier.testTag("correction-edit-$index")) { Text("核对／编辑") }
            }
        }
        TextButton({ inserting = records.size }, Modifier.testTag("correction-append")) { Text("在末尾补记") }
        // Reverting is offered only with no draft open and at least one stored revision; it starts
        // a draft from History.revertingDraft.
        if (draft == null && game.historyRevisions.isNotEmpty()) {
            // draft is read after edit has set it, so reason is prefilled from the new draft, or
            // becomes empty if building it failed.
            TextButton({ edit { History.revertingDraft(game) }; reason = draft?.reason.orEmpty() }, Modifier.testTag("revert-correction")) { Text("撤回最近一次更正") }
        }
        // If the conflicting id is not in the draft, indexOfFirst gives -1, and the editor below
        // finds no record and shows nothing.
        draft?.let { current ->
            preview?.let { result ->
                CorrectionPreviewCard(result) { id -> editing = current.records.indexOfFirst { it.id == id } }
            }
            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth().testTag("correction-reason"), label = { Text("更正原因") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saving needs a preview that allows it and a non-blank reason; the reason is
                // trimmed into the draft, and the callback given to saveCorrection clears the
                // draft, its stored copy and the reason.
                Button(
                    { model.saveCorrection(current.copy(reason = reason.trim())) { draft = null; savedDraft = null; reason = "" } },
                    Modifier.testTag("save-correction-draft"),
                    enabled = preview?.canSave == true && reason.isNotBlank() && !model.busy,
                ) { Text("确认保存") }
                TextButton({ discarding = true }, Modifier.testTag("discard-correction-draft")) { Text("放弃纠错草稿") }
            }
        }
    }
    // If records shrank so that index is out of range, getOrNull yields null and no editor opens;
    // remove and replace start from History.draft(game) when no draft is open.
    editing?.let { index ->
        records.getOrNull(index)?.let { record ->
            CorrectionRecordEditor(
                game, model, draft, index, record,
                back = { editing = null },
                insert = { editing = null; inserting = it },
                remove = { edit { (draft ?: History.draft(game)).let { it.copy(records = it.records.filterIndexed { at, _ -> at != index }) } }; editing = null },
                replace = { changed -> edit { (draft ?: History.draft(game)).let { it.copy(records = it.records.toMutableList().also { list -> list[index] = changed }) } }; editing = null },
            )
        }
    }
    // kind is remembered inside this branch, so closing and reopening the insert page starts again
    // with no kind chosen.
    inserting?.let { at ->
        var kind by rememberSaveable { mutableStateOf("") }
        // A position at or past the end titles the page as an append; a smaller one inserts before
        // that record.
        ProductPage(if (at >= records.size) "在末尾补记" else "在此记录之前补记", model.busy, { inserting = null }, closeTag = "close-correction-insert") {
            TextButton({ kind = "pitch" }, Modifier.testTag("insert-pitch")) { Text("漏记投球") }
            // Only missed pitches can be inserted; each action inserts a pitch Command at the
            // chosen position and closes the page.
            if (kind == "pitch") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PitchAction.entries.forEach { action ->
                    TextButton({ edit { History.insert(game, draft ?: History.draft(game), at, Command("pitch", action)) }; inserting = null }, Modifier.testTag("insert-pitch-${action.name}")) {
                        Text(action.title)
                    }
                }
            }
        }
    }
    // Confirming closes the dialog at once; the callback given to discardCorrectionDraft clears
    // the draft, its stored copy and the reason.
    if (discarding) AlertDialog(
        onDismissRequest = { discarding = false },
        confirmButton = {
            TextButton({ discarding = false; model.discardCorrectionDraft(game.id) { draft = null; savedDraft = null; reason = "" } }, Modifier.testTag("confirm-discard-correction")) { Text("放弃草稿") }
        },
        dismissButton = { TextButton({ discarding = false }) { Text("继续核对") } },
        title = { Text("放弃纠错草稿？") },
        text = { Text("比赛正式记录不会改变。") },
    )
}

/**
 * One record checked on its own. Without a draft, a changed record is previewed as
 * MatchEngine.correct applies it and saved through the model with a reason; within a draft, it
 * replaces the draft's record.
 */
@Composable
private fun CorrectionRecordEditor(
    game: Game,
    model: ScorekeeperViewModel,
    draft: CorrectionDraft?,
    index: Int,
    record: RecordedCommand,
    back: () -> Unit,
    insert: (Int) -> Unit,
    remove: () -> Unit,
    replace: (RecordedCommand) -> Unit,
) {
    // Keyed on record.id, so opening another record resets the replacement and the context flag to
    // that record's values.
    var replacement by remember(record.id) { mutableStateOf(record.command) }
    var acceptContext by remember(record.id) { mutableStateOf(record.acceptContext) }
    var reason by rememberSaveable(record.id) { mutableStateOf("") }
    val changed = replacement != record.command || acceptContext != record.acceptContext
    // Without a draft, once something has changed, the preview comes from a fresh History.draft
    // with only this record replaced and marked edited; if History.draft throws, its message
    // becomes the conflict.
    val preview by produceState<CorrectionPreview?>(null, game, replacement, acceptContext, draft) {
        value = if (draft != null || !changed) null else runCatching { History.draft(game) }
            .map { base -> previewCorrection(game, base.copy(records = base.records.toMutableList().also { it[index] = it[index].copy(command = replacement, acceptContext = acceptContext, edited = true) })) }
            .getOrElse { CorrectionPreview(null, emptyList(), emptyList(), conflict = it.message) }
    }
    // Saving needs a change; inside a draft that is enough, otherwise a non-blank reason and a
    // preview that can save are also required.
    FormPage(
        "核对／编辑", model.busy, changed && (draft != null || reason.isNotBlank() && preview?.canSave == true), "save-correction", "确认保存", back,
        {
            // Inside a draft the changed record replaces the draft's copy; otherwise model.correct
            // applies it directly with the trimmed reason and the game's revision.
            if (draft != null) replace(record.copy(command = replacement, acceptContext = acceptContext, edited = true))
            else model.correct(index, replacement, reason.trim(), acceptContext, game.revision, back)
        },
    ) {
        Text(recordTitle(game, record), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Only pitch records offer a result choice; other kinds can still toggle the context flag,
        // be removed or get inserts around them.
        if (record.command.kind == "pitch") {
            Choices("投球结果", PitchAction.entries.associate { it.name to it.title }, replacement.pitch?.name.orEmpty()) {
                replacement = replacement.copy(pitch = PitchAction.valueOf(it))
            }
        }
        TextButton({ acceptContext = !acceptContext }, Modifier.testTag("correction-accept-context")) {
            Checkbox(acceptContext, null)
            Text("确认此记录归属重放后的局次与棒次")
        }
        TextButton({ insert(index) }, Modifier.testTag("correction-insert-before")) { Text("在此记录之前补记") }
        TextButton({ insert(index + 1) }, Modifier.testTag("correction-insert-after")) { Text("在此记录之后补记") }
        TextButton(remove, Modifier.testTag("correction-remove")) { Text("从草稿删除此操作") }
        // A per-record reason is asked for only when saving directly; a draft's reason is entered
        // once on the history page.
        if (draft == null) {
            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth().testTag("correction-record-reason"), label = { Text("纠错原因") })
            preview?.let { CorrectionPreviewCard(it) {} }
        }
    }
}

/** What a correction changes, or the engine's reason for refusing its replay. */
@Composable
private fun CorrectionPreviewCard(preview: CorrectionPreview, review: (String) -> Unit) {
    CardBlock(Modifier.testTag("correction-preview")) {
        // Copied to a local so the null check below smart-casts it to a non-null String.
        val conflict = preview.conflict
        if (conflict != null) {
            Text(conflict, Modifier.testTag("correction-conflict"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            Text("可在草稿中删除此操作，或在前后补记并核对重放结果。", fontSize = 12.sp)
            preview.conflictID?.let { id -> TextButton({ review(id) }, Modifier.testTag("review-correction-conflict")) { Text("核对冲突记录") } }
        } else preview.changes.forEach { Text(it, fontSize = 13.sp) }
    }
}

/** A record's line in the history: what the game wrote for it, or for a record the draft adds or changes, what it is. */
private fun recordTitle(game: Game, record: RecordedCommand): String =
    game.entries.firstOrNull { it.id == record.id }?.takeIf { game.journal.any { it.id == record.id && it.command == record.command } }?.text
        ?: History.title(record.command)
