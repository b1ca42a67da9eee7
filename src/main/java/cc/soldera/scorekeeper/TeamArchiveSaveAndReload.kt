/*
 * Saves a staged team archive on the IO dispatcher, reloads the listing and reports the outcome
 * through Compose state, holding busy true throughout.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun teamArchiveSaveAndReload(store: TeamArchiveRoomStore, candidate: TeamArchiveStore.Pending, busy: MutableState<Boolean>, listing: MutableState<TeamArchiveStore.Listing>, message: MutableState<String?>, pending: MutableState<TeamArchiveStore.Pending?>) {
    busy.value = true
    try {
        // Save and reload run one after the other; if save throws, listing keeps its old value.
        val saved = withContext(Dispatchers.IO) { teamArchiveSave(store, candidate) }
        val reloaded = withContext(Dispatchers.IO) { teamArchiveListingReload(store) }
        listing.value = reloaded
        // alreadyPresent chooses the duplicate notice over the saved notice.
        message.value = if (saved.alreadyPresent) "相同档案已在本机，无需重复导入。" else "已保存为本机只读档案；当前球队与共享权限未改变。"
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming a failure message.
        throw cancelled
    } catch (failure: Exception) {
        message.value = "保存失败：${failure.message}。原有资料未修改。"
    } finally {
        // The staged candidate is dropped whether or not the save went through.
        store.discard(candidate)
        pending.value = null
        busy.value = false
    }
}
