package cc.soldera.scorekeeper

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * The device's own 32-byte secret that credential files are encrypted with. It lives in
 * noBackupFilesDir, so it never leaves the device in a backup or transfer.
 */
class CredentialVault(context: Context) {
    private val file = File(context.noBackupFilesDir, "credential-vault")

    /** Made on first use; every later call returns the same bytes. */
    fun secret(): ByteArray = synchronized(lock) {
        if (file.exists()) return file.readBytes().also { check(it.size == 32) { "本机加密资料已损坏" } }
        val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        val partial = File(file.path + ".partial")
        partial.writeBytes(secret)
        check(partial.renameTo(file)) { "本机加密资料未能保存" }
        secret
    }

    fun stableEncryptionSecret(): ByteArray = secret()

    private companion object {
        val lock = Any()
    }
}
