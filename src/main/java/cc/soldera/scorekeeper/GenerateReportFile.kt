package cc.soldera.scorekeeper

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 调度器上运行报告生成器。 */
internal suspend fun generateReportFile(
    generate: (Context) -> File,
    context: Context,
): File = withContext(Dispatchers.IO) { generate(context) }
