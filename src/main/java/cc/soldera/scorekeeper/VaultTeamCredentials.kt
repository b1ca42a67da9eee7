package cc.soldera.scorekeeper

import cc.soldera.core.TeamCredentialProvider
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * This device's bearer token for the team service, derived from the vault's secret: the same
 * until the app's data is cleared, and never the key the credential files are encrypted with.
 */
class VaultTeamCredentials(private val vault: CredentialVault) : TeamCredentialProvider {
    override fun token(): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(vault.secret(), "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("team-service".encodeToByteArray()))
    }
}
