package cc.soldera.scorekeeper

import android.content.Context
import android.graphics.BitmapFactory
import cc.soldera.core.LaunchScreenConfiguration
import cc.soldera.core.LaunchScreenTransport
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launch screen's configuration: the last one the service sent, kept with its image under
 * filesDir/launch-screen, else the bundled one. A refresh shows from the next start on.
 */
class AndroidLaunchRepository(context: Context, private val transport: LaunchScreenTransport) {
    private val folder = File(context.filesDir, "launch-screen")
    private val stored = File(folder, "configuration.json")

    /** Null when the configuration in force is switched off or outside its schedule. */
    fun presentation(at: Long = System.currentTimeMillis()): AndroidLaunchPresentation? {
        // A stored copy that no longer decodes counts as absent.
        val configuration = runCatching { LaunchScreenConfiguration.decode(stored.readBytes()) }.getOrNull()
            ?: LaunchScreenConfiguration.bundled
        if (!configuration.enabled || !configuration.isInSchedule(at)) return null
        // An image missing or not matching its digest leaves the bundled artwork in place.
        val image = configuration.backgroundImage?.let { descriptor ->
            runCatching {
                File(folder, descriptor.sha256).readBytes().takeIf { sha256(it) == descriptor.sha256 }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
        }
        return AndroidLaunchPresentation(configuration, image)
    }

    /** Fetches the configuration and its image; anything invalid throws and keeps the stored copy. */
    suspend fun refresh(): Unit = withContext(Dispatchers.IO) {
        val bytes = transport.configuration()
        val configuration = LaunchScreenConfiguration.decode(bytes)
        folder.mkdirs()
        val descriptor = configuration.backgroundImage
        if (descriptor != null && !File(folder, descriptor.sha256).exists()) {
            val image = transport.image(descriptor)
            require(image.size == descriptor.byteCount && sha256(image) == descriptor.sha256) { "启动图校验失败" }
            write(File(folder, descriptor.sha256), image)
        }
        write(stored, bytes)
        // Only the image the stored configuration names is kept.
        folder.listFiles()?.filter { it != stored && it.name != descriptor?.sha256 }?.forEach { it.delete() }
    }

    private fun write(file: File, bytes: ByteArray) {
        val partial = File(file.path + ".partial")
        partial.writeBytes(bytes)
        check(partial.renameTo(file)) { "启动图未能保存" }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
