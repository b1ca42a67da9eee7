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
        if (!file.exists()) return emptyList()
        val bytes = file.readBytes()
        val plain = cipher(Cipher.DECRYPT_MODE, bytes.copyOfRange(0, 12)).doFinal(bytes, 12, bytes.size - 12)
        return gameJson.decodeFromString(ListSerializer(LiveBinding.serializer()), plain.decodeToString())
    }

    override fun save(bindings: List<LiveBinding>) {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, nonce)
            .doFinal(gameJson.encodeToString(ListSerializer(LiveBinding.serializer()), bindings).encodeToByteArray())
        file.parentFile?.mkdirs()
        val partial = File(file.path + ".partial")
        partial.writeBytes(nonce + sealed)
        check(partial.renameTo(file)) { "直播凭证未能保存" }
    }

    private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(secret(), "AES"), GCMParameterSpec(128, nonce))
    }

    private companion object {
        val lock = Any()
    }
}
