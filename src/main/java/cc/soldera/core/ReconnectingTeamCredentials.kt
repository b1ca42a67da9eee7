package cc.soldera.core

/**
 * Team-owned contract for handing out rotated credentials around a reconnect.
 */
interface ReconnectingTeamCredentials {
    val monitor: Any
    fun stableEncryptionSecret(): ByteArray
    /**
     * Nullable, so callers must handle having no pending rotation.
     */
    fun pendingReconnect(): TeamCredentialRotation?
    fun beginReconnect(): TeamCredentialRotation
    fun finishReconnect(candidate: TeamCredentialRotation)
    fun activateReconnect(candidate: TeamCredentialRotation)
}
