/*
 * Lets the user pick a backup document, reads its bytes off the main thread, and checks them with
 * three core decoders. It then shows a summary dialog that can offer a lossless game import, a
 * roster-only import, or both. All inspection state lives in remembered Compose state. The bytes
 * are kept in `source` only when full preparation succeeded, and teams are kept in `rosters` only
 * when roster decoding succeeded. Choosing an action hides the summary and raises a confirm dialog
 * that calls the view model. The model's completion callback then clears the backup and sets
 * `notice` for a final dialog.
 */
package cc.soldera.scorekeeper

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import cc.soldera.core.AppleBackupEnvelope
import cc.soldera.core.AppleRosterBackup
import cc.soldera.core.AppleSourceBackup
import cc.soldera.core.Team
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the picker button and the imported-backup library, followed by up to four dialogs. Each
 * dialog is driven by its own piece of state below: `result`, `showRosterConfirm`,
 * `showIosConfirm` and `notice`.
 */
@Composable
internal fun BackupInspection(model: ScorekeeperViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, the picker is disabled and its label changes, so a second inspection cannot
    // start during a read.
    var inspecting by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var rosters by remember { mutableStateOf<List<Team>?>(null) }
    // Holds the raw backup bytes, but only when `AppleSourceBackup.prepare` accepted them. Whether
    // it is null decides if the game-import button appears.
    var source by remember { mutableStateOf<ByteArray?>(null) }
    // Kept apart from `result` so the iOS confirm text can still show the count after `result` has
    // been nulled.
    var gameCount by remember { mutableIntStateOf(0) }
    var showRosterConfirm by remember { mutableStateOf(false) }
    var showIosConfirm by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Drops the summary, the rosters and the bytes together. It leaves `gameCount` and the dialog
    // flags alone, so callers reset those themselves.
    fun clearBackup() {
        result = null
        rosters = null
        source = null
    }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            inspecting = true
            scope.launch {
                try {
                    val selected = withContext(Dispatchers.IO) {
                        val bytes = checkNotNull(context.contentResolver.openInputStream(uri)) { "无法打开备份" }.use { input ->
                            // Read the whole document, refusing anything above 100 MB.
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The size is checked before each write, so `output` never holds
                                // more than 100,000,000 bytes. For example, with 99,999,000 bytes
                                // already read, a full 8192-byte chunk would reach 100,007,192 and
                                // fail here. The resulting exception ends the whole inspection
                                // through the generic catch below.
                                require(output.size() + read <= 100_000_000) { "备份超过 100 MB" }
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                        // A failure in `inspect` is not wrapped, so it aborts everything. A
                        // failure in `prepare` is captured instead, so the summary can still
                        // appear with its message.
                        val summary = AppleBackupEnvelope.inspect(bytes)
                        Triple(bytes, summary, runCatching { AppleSourceBackup.prepare(bytes) })
                    }
                    // Roster decoding works from the envelope summary rather than the bytes. Its
                    // failure is captured too, so one format can fail without hiding the other.
                    val rosterSummary = withContext(Dispatchers.IO) {
                        runCatching { AppleRosterBackup.decode(selected.second) }
                    }
                    source = if (selected.third.isSuccess) selected.first else null
                    rosters = rosterSummary.getOrNull()
                    gameCount = selected.second.gameCount
                    // This line reads `source` just after assigning it, so the wording follows
                    // whether preparation succeeded. The roster failure message is appended only
                    // when decoding threw.
                    result = "备份格式 ${selected.second.version}，${selected.second.teamCount} 支本队、${selected.second.opponentCount} 支对手、$gameCount 场比赛。\n\n" +
                        if (source != null) {
                            "可以导入本批比赛及原始来源文件。比赛先作为来源保护的只读记录导入；只有符合条件的格式 7 进行中比赛可续记投球、保送（含挤分）和三振（含普通第三出局换边）；终场或规则确认仍会拒绝，其他编辑会明确拒绝。原始历史、纠错审计和备份中的其他资料完整留在来源文件中，不恢复共享权限。"
                        } else {
                            "整批比赛暂不能无损导入：${selected.third.exceptionOrNull()?.message}。不会跳过不兼容场次后假装完成导入。"
                        } + "\n\n也可以明确选择仅导入球队名单；这不会导入任何比赛。" +
                        rosterSummary.exceptionOrNull()?.let { "\n名单也无法导入：${it.message}" }.orEmpty()
                } catch (error: CancellationException) {
                    // Rethrowing cancellation lets the composition's scope stop the coroutine,
                    // instead of reporting the cancellation as a failed inspection.
                    throw error
                } catch (error: Exception) {
                    // Clears anything left from an earlier inspection, so that no import button
                    // can act on old bytes after a failure.
                    clearBackup()
                    result = "无法核验这份备份：${error.message}。本次没有修改本机资料。"
                } finally {
                    // Runs on success, failure and cancellation alike, so the picker is always
                    // re-enabled.
                    inspecting = false
                }
            }
        }
    TextButton(
        onClick = { launcher.launch(arrayOf("application/json", "application/octet-stream", "*/*")) },
        modifier = Modifier.testTag("inspect-ios-backup"),
        enabled = !inspecting && !model.busy,
    ) { Text(if (inspecting) "正在核验备份…" else "选择 iOS 备份文件") }
    AppleBackupLibrary(model)
    // This dialog stays open while `result` is non-null. Each action button nulls `result` before
    // raising its confirm flag, so the summary closes while `source` and `rosters` survive for the
    // confirm step.
    result?.let { summary ->
        AlertDialog(
            onDismissRequest = { clearBackup() },
            confirmButton = {
                Column {
                    if (source != null) {
                        TextButton(
                            onClick = {
                                result = null
                                showIosConfirm = true
                            },
                            modifier = Modifier.testTag("backup-import-ios-games"),
                        ) { Text("无损导入比赛") }
                    }
                    // An empty decoded roster list gets no button, even though decoding succeeded.
                    rosters?.takeIf { it.isNotEmpty() }?.let {
                        TextButton(
                            onClick = {
                                result = null
                                showRosterConfirm = true
                            },
                            modifier = Modifier.testTag("backup-import-rosters"),
                        ) { Text("仅导入名单") }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { clearBackup() }) { Text("关闭") } },
            title = { Text("备份核验完成") },
            text = { Text(summary) },
        )
    }

    // Every way out of this dialog clears the backup, so a later confirm cannot reuse these
    // rosters.
    if (showRosterConfirm) {
        AlertDialog(
            onDismissRequest = {
                showRosterConfirm = false
                clearBackup()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        rosters?.let { incoming ->
                            model.importRosters(incoming) {
                                // These steps run inside the callback passed to `importRosters`.
                                // The dialog therefore closes only once the model calls back.
                                showRosterConfirm = false
                                clearBackup()
                                notice = "本次仅导入名单，比赛及权限未导入。"
                            }
                        }
                    },
                    modifier = Modifier.testTag("confirm-import-rosters"),
                    enabled = !model.busy,
                ) { Text("新增名单") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRosterConfirm = false; clearBackup() },
                    enabled = !model.busy,
                ) { Text("取消") }
            },
            title = { Text("仅导入球队名单？") },
            text = { Text("将添加 ${rosters?.size ?: 0} 支球队或对手。比赛、逐球历史和共享权限不会导入；编号冲突时整批拒绝，不覆盖已有资料。") },
        )
    }

    if (showIosConfirm) {
        AlertDialog(
            onDismissRequest = {
                if (!model.busy) {
                    showIosConfirm = false
                    clearBackup()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        source?.let { backup ->
                            model.importAppleBackup(backup) { receipt ->
                                showIosConfirm = false
                                // Clearing here drops the bytes once the model reports a receipt.
                                clearBackup()
                                // `receipt.alreadyPresent` chooses between a message that nothing
                                // was overwritten and one that reports `receipt.gameCount`.
                                notice = if (receipt.alreadyPresent) {
                                    "相同来源已导入；保留现有续记，没有重新覆盖。"
                                } else {
                                    "已导入 ${receipt.gameCount} 场比赛及原始来源。可在“已导入的 iOS 来源备份”中另存原始文件或含续记的文件。"
                                }
                            }
                        }
                    },
                    modifier = Modifier.testTag("confirm-import-ios-games"),
                    enabled = !model.busy,
                ) { Text("导入") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showIosConfirm = false; clearBackup() },
                    enabled = !model.busy,
                ) { Text("取消") }
            },
            title = { Text("无损导入 iOS 比赛？") },
            text = {
                Text(
                    "将导入 $gameCount 场比赛及球队，并保留原备份。旧版和已结束" +
                        "比赛仅供查看，完整跨平台编辑暂未开放。遇到冲突或无法" +
                        "读取的内容时，不会改动现有资料。",
                )
            },
        )
    }

    // The final acknowledgement dialog. Dismissing it only clears `notice`, because the backup
    // state was already cleared by the callback that set it.
    notice?.let { message ->
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("好") } },
            title = { Text("iOS 比赛") },
            text = { Text(message) },
        )
    }
}
