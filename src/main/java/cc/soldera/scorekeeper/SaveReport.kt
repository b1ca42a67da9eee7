/*
 * Copies the report to the chosen URI and records the outcome in Compose state: success sets
 * reportSaved, and any Exception stores its message, or a fallback, in reportError.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/** SAF 保存管线：异步写入后推进组件成功或错误状态。 */
internal suspend fun saveReport(
    generate: (Context) -> File,
    context: Context,
    uri: Uri,
    reportSaved: MutableState<Boolean>,
    reportError: MutableState<String?>,
    reportBusy: MutableState<Boolean>,
) {
    try {
        copyReportToUri(generate, context, uri)
        reportSaved.value = true
    } catch (e: Exception) {
        reportError.value = e.message ?: "导出未完成"
    } finally {
        // Runs in finally, so the busy flag clears whether the copy succeeds or throws.
        reportBusy.value = false
    }
}
