package cc.soldera.core

internal interface RotatingTeamCredentials {
    val monitor: Any
    fun currentToken(): String
    fun stableEncryptionSecret(): ByteArray
    fun pendingRotation(): TeamCredentialRotation?
    fun beginRotation(): TeamCredentialRotation
    fun finishRotation(rotation: TeamCredentialRotation)
}
