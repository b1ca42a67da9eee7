/*
 * Holds a rotation ID and a token, both checked on construction; toString leaves out the token.
 */
package cc.soldera.core

data class TeamCredentialRotation(val id: String, val token: String) {
    init {
        appleUUID(id)
        TeamSecrets.validate(token)
    }

    override fun toString() = "TeamCredentialRotation(id=$id)"
}
