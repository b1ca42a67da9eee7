package cc.soldera.scorekeeper

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecretPreloader(private val application: Application) {
    // Loads the vault secret off the main thread; failures are ignored.
    suspend fun preload() {
        // The returned secret and any exception are both discarded, so callers get Unit.
        runCatching { withContext(Dispatchers.IO) { CredentialVault(application).secret() } }
    }
}
