/*
 * Exposes a team's current token, stable encryption secret, and begin-then-finish credential
 * rotation.
 */
package cc.soldera.core

interface RotatingTeamCredentials {
    val monitor: Any
    fun currentToken(): String
    fun stableEncryptionSecret(): ByteArray
    fun pendingRotation(): TeamCredentialRotation?
    fun beginRotation(): TeamCredentialRotation
    fun finishRotation(rotation: TeamCredentialRotation)
}
