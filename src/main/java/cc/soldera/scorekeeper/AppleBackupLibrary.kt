/*
 * Shows imported iOS source backups and saves a chosen one to a file the user picks, either as the
 * originally imported bytes or as a version that includes continued records. Tapping the button
 * sets open, which makes the effect load summaries from the view model. A save button stores the
 * item id and mode in pendingId and pendingOriginal, then launches the system create-document
 * picker. The picker's result callback takes that pending state, clears it, and writes the bytes
 * on the IO dispatcher. busy and pendingId together disable the buttons, so only one save runs at
 * a time. Results and errors appear in a single dialog driven by message.
 */
package cc.soldera.scorekeeper

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppleBackupLibrary(model: ScorekeeperViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // open and the pending choice are saveable so they survive activity recreation while the
    // picker is in front; busy, choices and message reset instead.
    var open by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var choices by remember { mutableStateOf(emptyList<AppleBackupSummary>()) }
    var message by remember { mutableStateOf<String?>(null) }
    var pendingId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingOriginal by rememberSaveable { mutableStateOf(false) }

    val writer = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val id = pendingId ?: return@rememberLauncherForActivityResult
        val original = pendingOriginal
        // pendingId is cleared before the null-uri check, so cancelling the picker also re-enables
        // the buttons.
        pendingId = null
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                val bytes = model.appleBackupBytes(id, original)
                withContext(Dispatchers.IO) {
                    // "wt" truncates any existing content. A null stream falls through to error(),
                    // which the generic catch below turns into a message.
                    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                        ?: error("无法写入文件")
                }
                message = if (original) {
                    "已保存导入时的原始 iOS 文件，未改写历史。"
                } else {
                    "已保存含续记的 iOS 来源备份；原始审计和其他比赛仍保留。实际 iOS 恢复仍待验证，请同时保管原始文件。"
                }
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so a coroutine ended by leaving composition is not
                // reported as a save failure.
                throw ex
            } catch (ex: Exception) {
                message = "保存失败：${ex.message}。本机资料未修改；目标文件可能不完整，请重新保存。"
            } finally {
                busy = false
            }
        }
    }

    // Keyed on open, so summaries reload each time the page opens, and closing it cancels a load
    // that is still running.
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        busy = true
        try { choices = model.appleBackupSummaries() }
        catch (ex: CancellationException) { throw ex }
        catch (ex: Exception) { message = "无法读取来源备份：${ex.message}" }
        finally { busy = false }
    }

    TextButton(
        onClick = { open = true },
        modifier = Modifier.testTag("open-ios-sources"),
        content = { Text("iOS 来源备份") },
    )

    if (open) {
        FormPage("iOS 来源备份", busy || pendingId != null, true, "", "", { open = false }, { }) {
            Text("原文件会与比赛一起保留，并纳入安卓本机备份；球队共享权限不会随文件恢复。")
            Text("旧版和已结束比赛仅供查看；可续记的比赛会保留原始记录。完整跨平台编辑暂未开放。")
            // The empty notice appears only after loading has finished, so it does not flash
            // during the fetch.
            if (choices.isEmpty() && !busy) Text("尚未导入 iOS 比赛")
            choices.forEach { item ->
                CardBlock {
                    Text("${item.name} · ${item.gameCount} 场比赛")
                    TextButton(
                        content = { Text("保存原始文件") },
                        onClick = {
                            pendingId = item.id; pendingOriginal = true
                            writer.launch("SoldeRa-原始来源.bmbackup")
                        },
                        enabled = !busy && pendingId == null,
                    )
                    TextButton(
                        content = { Text("保存含续记备份") },
                        onClick = {
                            pendingId = item.id; pendingOriginal = false
                            writer.launch("SoldeRa-含续记.bmbackup")
                        },
                        enabled = !busy && pendingId == null,
                    )
                }
            }
        }
    }

    // The dialog stays up while message is non-null, and either dismissal path clears it.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = { message = null },
            title = { Text("提示") },
            text = { Text(text) },
            confirmButton = {
                TextButton(
                    content = { Text("好") },
                    onClick = { message = null },
                )
            },
        )
    }
}
