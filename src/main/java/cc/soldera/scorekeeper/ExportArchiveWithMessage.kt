/*
 * Runs the export on the IO dispatcher with the busy flag raised, and reports success or failure
 * through the message state instead of throwing.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportArchiveWithMessage(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    store: TeamArchiveRoomStore,
    id: String,
    message: MutableState<String?>
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) { exportArchive(context, uri, store, id) }
        message.value = "已保存原始 .bmteam 文件，内容与导入文件完全相同。文件未加密，请妥善保管。"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = "导出失败：${error.message ?: "请检查存储空间"}。本机原档案未修改；目标文件可能不完整，请重新导出。"
    } finally {
        // Cleared on every outcome, cancellation included.
        busy.value = false
    }
}
