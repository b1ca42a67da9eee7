/*
 * Supplies a token string; implementations may throw TeamServiceFault instead.
 */
package cc.soldera.core

interface TeamCredentialProvider {
    @Throws(TeamServiceFault::class)
    fun token(): String
}
