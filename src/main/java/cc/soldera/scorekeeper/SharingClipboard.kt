/*
 * Copies text to the system clipboard marked sensitive, and schedules a delayed clear that keeps
 * one pending timer for the latest copy.
 */
package cc.soldera.scorekeeper

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

object SharingClipboard {
    /**
     * Posting through the main looper runs the expiry on the main thread, whichever thread calls
     * copy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var expiry: Runnable? = null

    fun copy(context: Context, label: String, value: String) {
        // The !! throws if the clipboard service is unavailable.
        val manager = context.getSystemService(ClipboardManager::class.java)!!
        val clip = ClipData.newPlainText(label, value).apply {
            // Flags the clip as sensitive so the platform can hide its text in clipboard previews.
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        // Cancels any earlier pending clear so only the latest copy's timer stays scheduled.
        manager.setPrimaryClip(clip); expiry?.let(handler::removeCallbacks)
        // After five minutes, clear the clipboard if it still holds the copied value.
        expiry = Runnable { if (manager.primaryClip?.getItemAt(0)?.text?.toString() == value) manager.clearPrimaryClip(); expiry = null }
        handler.postDelayed(expiry!!, 300_000L)
    }
}
