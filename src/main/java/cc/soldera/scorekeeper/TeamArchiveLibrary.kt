/*
 * A Compose screen for a local library of imported team archive files. It imports through a
 * document picker, confirms and saves a prepared archive, lists the stored archives and opens one
 * read-only with its roster and game records. It can also show one game's raw history and export
 * an archive through a create-document picker. TeamArchiveControls only toggles the library page.
 * TeamArchiveLibrary owns the state and passes its MutableState holders to the coroutine helpers
 * so they can set busy, pending, listing and message. TeamArchiveReader and ArchiveGameHistory
 * read fields straight from JSON objects and show them twenty at a time through ArchivePages.
 */
package cc.soldera.scorekeeper

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.soldera.core.AppleArchiveHistory
import cc.soldera.core.AppleTeamArchive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

@Composable
fun TeamArchiveControls() {
    // Saveable, so the library page stays open when the activity is recreated.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(
        onClick = { open = true },
        modifier = Modifier.testTag("open-team-archives"),
    ) { Text("球队完整档案") }
    if (open) {
        TeamArchiveLibrary { open = false }
    }
}

@Composable
private fun TeamArchiveLibrary(dismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the application context, so the store is not rebuilt on activity recreation and
    // never holds the Activity.
    val store = remember(context.applicationContext) { TeamArchiveRoomStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // The holder is kept alongside the delegate because the import, export and save helpers
    // receive the MutableState itself rather than its value.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Records which picker is outstanding, as "import", "export" or null. It is saveable so the
    // result callback can still match it after the activity is recreated behind the picker.
    var pendingAction by rememberSaveable { mutableStateOf<String?>(null) }
    // Cleared when the page leaves composition so late picker results are ignored.
    val activeState = remember { mutableStateOf(true) }
    val active by activeState
    // Disables the page's controls both while work runs and while a picker result is still
    // awaited.
    val locked = busy || pendingAction != null
    val pendingState = remember { mutableStateOf<TeamArchiveStore.Pending?>(null) }
    var pending by pendingState
    val listingState = remember { mutableStateOf(TeamArchiveStore.Listing(emptyList(), 0)) }
    var listing by listingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Only the ID is saveable. After recreation, the LaunchedEffect keyed on selectedID reloads
    // the archive, which is held only in memory.
    var selectedID by rememberSaveable { mutableStateOf<String?>(null) }
    // Captures the archive chosen when export was launched, so the picker result exports that one
    // even if the selection changes meanwhile.
    var exportID by rememberSaveable { mutableStateOf<String?>(null) }
    var archive by remember { mutableStateOf<AppleTeamArchive?>(null) }
    // Gives the disposal effect the latest pending value instead of the value captured when the
    // effect started.
    val currentPending = rememberUpdatedState(pending)

    DisposableEffect(store) { StagedCleanupEffect(currentPending, store, activeState) }
    LaunchedEffect(store) {
        try {
            listing = withContext(Dispatchers.IO) { teamArchiveListing(store) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            message = "无法读取档案目录：${failure.message}"
        }
    }

    LaunchedEffect(selectedID) {
        // Cleared first so the reader closes while a new archive loads and stays closed when the
        // selection is cleared.
        archive = null
        val archiveID = selectedID ?: return@LaunchedEffect
        busy = true
        try {
            archive = withContext(Dispatchers.IO) { teamArchiveRead(store, archiveID) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Clearing the selection relaunches this effect with null, which returns at once and
            // leaves archive null.
            selectedID = null
            message = "无法读取档案：${failure.message}。原有文件未修改。"
        } finally {
            busy = false
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (!active || pendingAction != "import") return@rememberLauncherForActivityResult
        // Cleared even when the user cancels (uri is null), otherwise locked would stay true and
        // every control would remain disabled.
        pendingAction = null
        if (uri == null || busy) return@rememberLauncherForActivityResult
        scope.launch { importArchive(store, busyState, context, uri, pendingState, messageState) }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (!active || pendingAction != "export") return@rememberLauncherForActivityResult
        pendingAction = null
        // Read and cleared before the checks so that a cancelled export leaves no stale ID for the
        // next one.
        val archiveID = exportID
        exportID = null
        if (uri == null || archiveID == null || busy) return@rememberLauncherForActivityResult
        scope.launch { exportArchiveWithMessage(busyState, context, uri, store, archiveID, messageState) }
    }

    FormPage("球队完整档案", locked, true, "", "", dismiss, {}) {
        Text(
            "保存共享球队导出的原始档案，离线查看名单与比分。不会替换当前球队，也不会恢复管理、记录或观看权限。",
        )
        Text("这份档案不可续记，原文件会纳入安卓本机备份。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(
            onClick = {
                pendingAction = "import"
                importLauncher.launch(arrayOf("application/octet-stream", "application/json", "*/*"))
            },
            enabled = !locked && pending == null,
            modifier = Modifier.testTag("import-team-archive"),
        ) { Text(if (busy) "正在处理档案…" else "选择 .bmteam 档案（不超过 100 MB）") }
        store.migrationWarning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (listing.unreadableCount > 0) {
            Text("${listing.unreadableCount} 份本机文件未通过校验，已保留原文件且不会打开。", color = MaterialTheme.colorScheme.error)
        }
        if (listing.items.isEmpty() && !busy) Text("尚无本机球队档案")
        listing.items.forEach { item ->
            CardBlock {
                TextButton(
                    onClick = { selectedID = item.id },
                    enabled = !locked,
                    modifier = Modifier.testTag("team-archive-${item.id}"),
                ) { Text(item.summary.teamName) }
                Text("${item.summary.activeGameCount} 场有效比赛 / 共 ${item.summary.gameCount} 条记录 · 本机只读")
            }
        }
    }
    // A prepared import must be either saved or discarded. Tapping outside only discards when no
    // save is running, so a save in flight is never discarded.
    pending?.let { prepared ->
        AlertDialog(
            onDismissRequest = { if (!busy) { store.discard(prepared); pending = null } },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (busy) return@TextButton
                        scope.launch { teamArchiveSaveAndReload(store, prepared, busyState, listingState, messageState, pendingState) }
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("confirm-team-archive"),
                ) { Text("保存档案") }
            },
            dismissButton = { TextButton(onClick = { store.discard(prepared); pending = null }, enabled = !busy) { Text("取消") } },
            title = { Text("保存球队档案") },
            text = { Text("${prepared.summary.teamName} · ${prepared.summary.activeGameCount} 场有效比赛。将保存原文件、完整历史及删除标记，不修改当前球队或恢复共享权限。") },
        )
    }
    // Export takes selectedID at click time; the callback then reads it back from exportID.
    archive?.let { loaded ->
        TeamArchiveReader(
            archive = loaded,
            busy = locked,
            dismiss = { selectedID = null },
            export = {
                exportID = selectedID
                pendingAction = "export"
                exportLauncher.launch("SoldeRa-球队完整档案.bmteam")
            },
        )
    }
    message?.let {
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("好") } },
            title = { Text("提示") },
            text = { Text(it) },
        )
    }
}

@Composable
private fun TeamArchiveReader(
    archive: AppleTeamArchive,
    busy: Boolean,
    dismiss: () -> Unit,
    export: () -> Unit,
) {
    // Keyed on the archive, so both page indices reset to 0 when a different archive is shown.
    val playerPage = remember(archive) { mutableIntStateOf(0) }
    val recordPage = remember(archive) { mutableIntStateOf(0) }
    var selectedRecord by remember(archive) { mutableStateOf<JsonObject?>(null) }
    // The manifest must hold profile.players as an array; getValue throws on a missing key.
    val players = archive.manifest.getValue("profile").jsonObject.getValue("players").jsonArray
    // Returns "" for a missing key or a JSON null, so the blank checks below can fall back.
    fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    FormPage("本机球队档案", busy, true, "", "", dismiss, {}) {
        Text(archive.summary.teamName, fontWeight = FontWeight.Bold)
        Text("这份只读档案保留导出时的比赛、逐球和更正记录。球队后续修改不会自动更新这份文件。")
        TextButton(onClick = export, enabled = !busy, modifier = Modifier.testTag("export-team-archive")) { Text("导出档案") }
        Text("球队名单（${players.size} 人）", fontWeight = FontWeight.Bold)
        // Shows page p as entries p*20+1 to p*20+20; page 2 shows players 41 to 60.
        players.drop(playerPage.intValue * 20).take(20).forEach {
            val player = it.jsonObject
            // Falls back from the Chinese name to the English name, then to a placeholder.
            val name = player.text("chineseName").ifBlank { player.text("englishName").ifBlank { "未填写姓名" } }
            // For example, numbers [7, 12] give "#7 / #12"; an empty array gives the "no number"
            // text.
            val numbers = player.getValue("numbers").jsonArray.joinToString(" / ") { n -> "#${n.jsonPrimitive.content}" }.ifBlank { "暂无背号" }
            Text("$numbers $name${if (player["archived"]?.jsonPrimitive?.booleanOrNull == true) " · 已停用" else ""}")
        }
        ArchivePages(playerPage.intValue, players.size, !busy) { playerPage.intValue = it }
        Text("比赛记录（${archive.records.size} 条）", fontWeight = FontWeight.Bold)
        // Adds up the per-inning run array for one side; [1, 0, 3] gives 4.
        fun scoreSum(state: JsonObject, key: String) = state.getValue(key).jsonArray.sumOf { inning -> inning.jsonPrimitive.long }
        archive.records.drop(recordPage.intValue * 20).take(20).forEach { record ->
            CardBlock {
                /**
                 * Purged records are checked first because only the deletion marker is read for
                 * them, never a payload.
                 */
                val purged = record.getValue("purged").jsonPrimitive.boolean
                val deleted = record.getValue("deleted").jsonPrimitive.boolean
                if (purged) {
                    Text("已清除的比赛 · 仅保留删除标记")
                } else {
                    val payload = record.getValue("payload").jsonObject
                    val state = payload.getValue("state").jsonObject
                    val away = state.getValue("awayTeam").jsonObject.text("name")
                    val home = state.getValue("homeTeam").jsonObject.text("name")
                    Text("$away  ${scoreSum(state, "awayRunsByInning")} : ${scoreSum(state, "homeRunsByInning")}  $home", fontWeight = FontWeight.Bold)
                    TextButton(onClick = { selectedRecord = payload }, enabled = !busy, modifier = Modifier.testTag("archive-game-history")) { Text("查看原始只读历史") }
                    Text(
                        if (deleted) {
                            "导出时已在回收站"
                        } else {
                            // Status 1 shows finished, 2 shows scheduled and any other value shows
                            // in progress.
                            when (payload.getValue("status").jsonPrimitive.int) { 1 -> "已结束"; 2 -> "预告比赛"; else -> "进行中" }
                        },
                    )
                }
            }
        }
        ArchivePages(recordPage.intValue, archive.records.size, !busy) { recordPage.intValue = it }
    }
    selectedRecord?.let { ArchiveGameHistory(it) { selectedRecord = null } }
}

@Composable
private fun ArchivePages(page: Int, count: Int, enabled: Boolean, select: (Int) -> Unit) {
    // The pager appears only when there is more than one page of twenty.
    if (count > 20) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton({ select(page - 1) }, enabled = enabled && page > 0) { Text("上一页") }
        // The total uses ceiling division: 41 items give (41 + 19) / 20 = 3 pages.
        Text("${page + 1} / ${(count + 19) / 20}")
        // With 41 items, page 1 allows Next since 40 < 41, while page 2 does not since 60 is not
        // less than 41.
        TextButton({ select(page + 1) }, enabled = enabled && (page + 1) * 20 < count) { Text("下一页") }
    }
}

@Composable
fun ArchiveGameHistory(stored: JsonObject, secure: Boolean = false, dismiss: () -> Unit) {
    // Keyed on the stored record, so opening another record clears both the previous result and
    // the previous error.
    var loaded by remember(stored) { mutableStateOf<AppleArchiveHistory?>(null) }
    var failure by remember(stored) { mutableStateOf<String?>(null) }
    LaunchedEffect(stored) {
        try {
            // Parsing runs on Dispatchers.Default so that a long history does not block the main
            // thread.
            loaded = withContext(Dispatchers.Default) { archiveGameHistoryRead(stored) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure = error.message ?: "历史内容无法读取"
        }
    }
    val history = loaded
    // Until parsing finishes, this page shows either a loading text or the error, then returns
    // early.
    if (history == null) {
        FormPage("档案比赛历史", false, true, "", "", dismiss, {}, secure) {
            Text(failure?.let { "无法读取历史：$it。原始档案已保留。" } ?: "正在读取历史…")
        }
        return
    }
    // These are remembered only once the history has loaded. Picking a section below also resets
    // page to 0.
    var section by remember { mutableIntStateOf(0) }
    var page by remember { mutableIntStateOf(0) }
    val names = listOf("逐球日志", "记分事件", "打席", "历史操作", "更正审计")
    // Indexed by section, in the same order as names, so each index pairs a tab label with its
    // list.
    val values = listOf(
        history.logs,
        history.events,
        history.appearances,
        history.operations,
        history.corrections,
    )[section]
    fun text(value: JsonObject, key: String) = value[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    FormPage("档案比赛历史", false, true, "", "", dismiss, {}, secure) {
        Text("原始只读历史", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("archive-history-title"))
        Text("保留原编号及顺序，不从当前局面推算历史；此页不能续记或撤回更正。")
        if (!history.hasJournal) Text("此记录没有操作日志，无法据此完整重放或纠错。")
        names.forEachIndexed { index, name ->
            TextButton(
                onClick = { section = index; page = 0 },
                modifier = Modifier.testTag("archive-history-section-$index"),
            ) { Text(if (section == index) "● $name" else name) }
        }
        Text("${names[section]} · ${values.size} 条", modifier = Modifier.testTag("archive-history-count"))
        if (values.isEmpty()) Text("原文件未包含此类记录")
        values.drop(page * 20).take(20).forEachIndexed { index, record ->
            CardBlock {
                // Numbering continues across pages, so the first item on page 1 is 21. The title
                // falls back from title to text to reason.
                Text("${page * 20 + index + 1}. ${text(record, "title").ifBlank { text(record, "text").ifBlank { text(record, "reason") } }}", fontWeight = FontWeight.Bold)
                Text("ID: ${text(record, "id")}")
                when (section) {
                    // Flags are compared with the string "true" because text() returns primitive
                    // content as a string.
                    0 -> Text("第 ${text(record, "inning")} 局${if (text(record, "isTop") == "true") "上" else "下"}")
                    1 -> {
                        Text("${text(record, "category")} · ${text(record, "notation")}")
                        Text("关联日志：${text(record, "logEntryID")}\n关联打席：${text(record, "plateAppearanceID")}")
                    }
                    2 -> {
                        Text("第 ${text(record, "inning")} 局${if (text(record, "isTop") == "true") "上" else "下"} · ${if (text(record, "completed") == "true") "已完成" else "未完成"}${if (text(record, "interrupted") == "true") " · 中断" else ""}")
                        Text("打者：${record["batterIDs"]?.jsonArray?.joinToString { it.jsonPrimitive.content }.orEmpty()}")
                    }
                    3 -> {
                        // Shows the key names of the command object, joined together, rather than
                        // its values.
                        val command = record["command"]?.jsonObject?.keys?.joinToString().orEmpty()
                        Text("$command${if (text(record, "edited") == "true") " · 已编辑" else ""}${if (text(record, "inserted") == "true") " · 补记" else ""}")
                        Text("事件 ${record["eventIDs"]?.jsonArray?.size ?: 0} 条 · 日志 ${record["logIDs"]?.jsonArray?.size ?: 0} 条")
                    }
                    4 -> {
                        record["summary"]?.jsonArray?.forEach { Text(it.jsonPrimitive.content) }
                        // Counts the operations kept in the pre-correction journal, showing 0 when
                        // that journal is absent.
                        Text("保留更正前记录 ${record["previousJournal"]?.jsonObject?.get("operations")?.jsonArray?.size ?: 0} 条")
                    }
                }
            }
        }
        // Always enabled, because this page has no busy state.
        ArchivePages(page, values.size, true) { page = it }
    }
}
