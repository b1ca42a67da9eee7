package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 调度器上生成报告并写入用户选定的 URI。 */
internal suspend fun copyReportToUri(
    generate: (Context) -> File,
    context: Context,
    uri: Uri,
) = withContext(Dispatchers.IO) {
    // The report is generated before the output stream opens, so a generator failure never opens
    // the chosen file for writing.
    val report = generate(context)
    // openOutputStream 可能返回 null。此处抛出 IllegalStateException，
    // 由 saveReport 的 catch 块捕获并显示给用户。
    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) { "无法写入所选文件" }
        .use { output -> report.inputStream().use { input -> input.copyTo(output) } }
}
