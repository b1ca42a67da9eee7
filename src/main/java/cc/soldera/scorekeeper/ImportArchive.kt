/*
 * Stages an archive on the IO dispatcher, then discards any earlier pending import, makes the new
 * one pending and clears the staged reference so the finally block keeps it. Anything still staged
 * when the call ends, after cancellation or an error, is discarded; errors other than cancellation
 * become a message.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal suspend fun importArchive(
    store: TeamArchiveRoomStore,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    pending: MutableState<TeamArchiveStore.Pending?>,
    message: MutableState<String?>
) {
    busy.value = true
    // Holds a staged archive until it is handed over to the pending state; anything left here is discarded.
    val staged = Ref.ObjectRef<TeamArchiveStore.Pending>()
    try {
        // Captured before switching dispatchers so the staging check follows the caller's job.
        val cancellation = coroutineContext
        withContext(Dispatchers.IO) {
            stageImport(context, uri, store, cancellation, staged)
        }.also { next -> pending.value?.let(store::discard); pending.value = next; staged.element = null }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = "档案未导入：${error.message ?: "文件不受支持"}。原有资料未修改。"
    } finally {
        staged.element?.let(store::discard)
        busy.value = false
    }
}
