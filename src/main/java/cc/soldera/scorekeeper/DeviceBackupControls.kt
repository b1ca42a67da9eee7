/*
 * Moves the device backup between GameRepository and a document the user picks through the system
 * file pickers. Each button launches a picker, and its result goes to run. run marks the model
 * busy, performs the export or restore on a coroutine and reports the outcome in one shared
 * dialog.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Writes this device's backup (GameRepository.exportDeviceBackup) to the file the user chose. */
internal suspend fun exportDeviceBackupToUri(model: ScorekeeperViewModel, context: Context, uri: Uri) {
    // The export is built for the current team before the document is opened, so a failure here
    // leaves the chosen document unwritten.
    val bytes = model.repository.exportDeviceBackup(model.currentTeamID)
    withContext(Dispatchers.IO) {
        // Mode "wt" truncates the document, so writing over a longer existing file leaves no old
        // bytes behind; a null stream fails with the message.
        checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) { "无法写入所选文件" }.use { it.write(bytes) }
    }
}

/** Restores a device backup from the chosen file into an empty device and keeps its current team. */
internal suspend fun restoreDeviceBackupFromUri(model: ScorekeeperViewModel, context: Context, uri: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        checkNotNull(context.contentResolver.openInputStream(uri)) { "无法打开备份" }.use { it.readBytes() }
    }
    model.rememberCurrentTeam(model.repository.restoreDeviceBackup(bytes))
}

@Composable
internal fun DeviceBackupControls(model: ScorekeeperViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    fun run(uri: Uri?, done: String, step: suspend (ScorekeeperViewModel, Context, Uri) -> Unit) {
        // A null uri means the picker was dismissed; nothing runs and busy is left unchanged.
        if (uri == null) return
        // busy is set before the coroutine starts, so both buttons disable at once.
        model.busy = true
        scope.launch {
            try {
                step(model, context, uri)
                message = done
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = "未完成：${error.message}。本机原有资料未修改。"
            } finally {
                // Cleared on every path, including cancellation, so the buttons are enabled again.
                model.busy = false
            }
        }
    }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        run(uri, "已保存本机备份，包含比赛、名单、iOS 来源和球队档案；共享权限不包含在内。", ::exportDeviceBackupToUri)
    }
    val restorer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        run(uri, "已从备份恢复本机资料。", ::restoreDeviceBackupFromUri)
    }
    TextButton(
        onClick = { exporter.launch("SoldeRa-本机备份.bmdevice") },
        modifier = Modifier.testTag("export-device-backup"),
        enabled = !model.busy,
    ) { Text("导出本机备份") }
    TextButton(
        onClick = { restorer.launch(arrayOf("application/octet-stream", "application/json", "*/*")) },
        modifier = Modifier.testTag("restore-device-backup"),
        enabled = !model.busy,
    ) { Text("从本机备份恢复（仅限空白设备）") }
    message?.let { text ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("好") } },
            title = { Text("本机备份") },
            text = { Text(text) },
        )
    }
}
