package cc.soldera.scorekeeper

import cc.soldera.core.TeamDirectoryJson
import cc.soldera.core.TeamDirectoryState
import cc.soldera.core.TeamDirectoryStorage
import java.io.File

/**
 * The team directory state in one AES-GCM encrypted file (12-byte nonce first); no file means a
 * blank state.
 */
class TeamDirectoryFile(private val file: File, private val secret: () -> ByteArray) : TeamDirectoryStorage {
    override val monitor: Any get() = lock

    override fun load(): TeamDirectoryState {
        val plain = readSealedFile(file, secret) ?: return TeamDirectoryState()
        return TeamDirectoryJson.format.decodeFromString(TeamDirectoryState.serializer(), plain)
    }

    override fun save(state: TeamDirectoryState) =
        writeSealedFile(file, secret, TeamDirectoryJson.format.encodeToString(TeamDirectoryState.serializer(), state), "球队资料未能保存")

    private companion object {
        val lock = Any()
    }
}
