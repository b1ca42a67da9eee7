/*
 * Writes the archive with the given id to the URI, truncating it first, and fails if no stream
 * opens.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.net.Uri

internal suspend fun exportArchive(context: Context, uri: Uri, store: TeamArchiveRoomStore, id: String) {
    context.contentResolver.openOutputStream(uri, "wt")?.use { store.export(id, it) } ?: error("无法写入文件")
}
