package cc.soldera.scorekeeper

import cc.soldera.core.TeamDirectoryJson
import cc.soldera.core.TeamDirectoryState
import cc.soldera.core.TeamDirectoryStorage
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The team directory state in one AES-GCM encrypted file (12-byte nonce first); no file means a
 * blank state.
 */
class TeamDirectoryFile(private val file: File, private val secret: () -> ByteArray) : TeamDirectoryStorage {
    override val monitor: Any get() = lock

    override fun load(): TeamDirectoryState {
        if (!file.exists()) return TeamDirectoryState()
        val bytes = file.readBytes()
        val plain = cipher(Cipher.DECRYPT_MODE, bytes.copyOfRange(0, 12)).doFinal(bytes, 12, bytes.size - 12)
        return TeamDirectoryJson.format.decodeFromString(TeamDirectoryState.serializer(), plain.decodeToString())
    }

    override fun save(state: TeamDirectoryState) {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, nonce)
            .doFinal(TeamDirectoryJson.format.encodeToString(TeamDirectoryState.serializer(), state).encodeToByteArray())
        file.parentFile?.mkdirs()
        val partial = File(file.path + ".partial")
        partial.writeBytes(nonce + sealed)
        check(partial.renameTo(file)) { "球队资料未能保存" }
    }

    private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(secret(), "AES"), GCMParameterSpec(128, nonce))
    }

    private companion object {
        val lock = Any()
    }
}
