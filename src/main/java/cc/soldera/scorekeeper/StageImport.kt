/*
 * Stages the URI's archive through the store, passing a check that throws once the given context
 * is cancelled, and records the result in staged before returning so the caller can discard it if
 * a later step fails.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

internal suspend fun stageImport(
    context: Context,
    uri: Uri,
    store: TeamArchiveRoomStore,
    cancellation: CoroutineContext,
    staged: Ref.ObjectRef<TeamArchiveStore.Pending>
): TeamArchiveStore.Pending =
    context.contentResolver.openInputStream(uri)?.use { store.stage(it) { cancellation.ensureActive() }.also { staged.element = it } }
        ?: error("无法打开文件")
