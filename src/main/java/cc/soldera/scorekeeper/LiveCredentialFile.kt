package cc.soldera.scorekeeper

import cc.soldera.core.LiveBinding
import cc.soldera.core.LiveCredentialStorage
import cc.soldera.core.gameJson
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.builtins.ListSerializer

/**
 * Live bindings, with their upload tokens, in one AES-GCM encrypted file (12-byte nonce first);
 * no file means no bindings.
 */
class LiveCredentialFile(private val file: File, private val secret: () -> ByteArray) : LiveCredentialStorage {
    override val monitor: Any get() = lock

    override fun load(): List<LiveBinding> {
        val plain = readSealedFile(file, secret) ?: return emptyList()
        return gameJson.decodeFromString(ListSerializer(LiveBinding.serializer()), plain)
    }

    override fun save(bindings: List<LiveBinding>) {
        writeSealedFile(file, secret, gameJson.encodeToString(ListSerializer(LiveBinding.serializer()), bindings), "直播凭证未能保存")
    }

    private companion object {
        val lock = Any()
    }
}

/** The text of an AES-GCM encrypted [file] (12-byte nonce first) under [secret], or null when there is no file. */
internal fun readSealedFile(file: File, secret: () -> ByteArray): String? {
    if (!file.exists()) return null
    val bytes = file.readBytes()
    return sealedFileCipher(Cipher.DECRYPT_MODE, secret, bytes.copyOfRange(0, 12)).doFinal(bytes, 12, bytes.size - 12).decodeToString()
}

/** Encrypts [text] into [file] through a partial file renamed over it; [failure] is the message when the rename fails. */
internal fun writeSealedFile(file: File, secret: () -> ByteArray, text: String, failure: String) {
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = sealedFileCipher(Cipher.ENCRYPT_MODE, secret, nonce).doFinal(text.encodeToByteArray())
    file.parentFile?.mkdirs()
    val partial = File(file.path + ".partial")
    partial.writeBytes(nonce + sealed)
    check(partial.renameTo(file)) { failure }
}

private fun sealedFileCipher(mode: Int, secret: () -> ByteArray, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
    init(mode, SecretKeySpec(secret(), "AES"), GCMParameterSpec(128, nonce))
}
