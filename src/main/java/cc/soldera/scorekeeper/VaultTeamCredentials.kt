package cc.soldera.scorekeeper

import cc.soldera.core.ReconnectingTeamCredentials
import cc.soldera.core.TeamCredentialProvider
import cc.soldera.core.TeamCredentialRotation
import cc.soldera.core.TeamSecrets
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * This device's bearer token for the team service, derived from the vault's secret until a reconnect
 * activates a new one, and never the key the credential files are encrypted with. The active token and a
 * reconnect's pending rotation (until finished) are sealed files in [directory] (noBackupFilesDir).
 */
class VaultTeamCredentials(private val vault: CredentialVault, directory: File) : TeamCredentialProvider, ReconnectingTeamCredentials {
    private val active = File(directory, "team-credential")
    private val pending = File(directory, "team-credential-reconnect")
    override val monitor: Any get() = lock

    override fun token(): String {
        readSealedFile(active, vault::secret)?.let { return it }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(vault.secret(), "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("team-service".encodeToByteArray()))
    }

    override fun stableEncryptionSecret(): ByteArray = vault.stableEncryptionSecret()

    override fun pendingReconnect(): TeamCredentialRotation? =
        readSealedFile(pending, vault::secret)?.split(' ')?.let { (id, token) -> TeamCredentialRotation(id, token) }

    override fun beginReconnect(): TeamCredentialRotation = pendingReconnect()
        ?: TeamCredentialRotation(UUID.randomUUID().toString(), TeamSecrets.random()).also {
            writeSealedFile(pending, vault::secret, "${it.id} ${it.token}", "重新接入资料未能保存")
        }

    override fun activateReconnect(candidate: TeamCredentialRotation) =
        writeSealedFile(active, vault::secret, candidate.token, "设备授权未能保存")

    override fun finishReconnect(candidate: TeamCredentialRotation) {
        pending.delete()
    }

    private companion object {
        val lock = Any()
    }
}
