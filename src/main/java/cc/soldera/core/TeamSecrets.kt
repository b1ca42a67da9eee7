/*
 * Produces and checks 32-byte secrets as unpadded URL-safe Base64 strings; validate returns its
 * input unchanged or throws.
 */
package cc.soldera.core

import java.security.SecureRandom
import java.util.Base64

object TeamSecrets {
    fun validate(value: String): String {
        if (!value.matches(Regex("[A-Za-z0-9_-]{43}"))) throw IllegalArgumentException("授权资料格式无效")
        val bytes = Base64.getUrlDecoder().decode(value)
        // 43 characters carry 258 bits, so re-encoding rejects strings whose spare two bits are
        // not zero.
        if (bytes.size != 32 || Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != value) {
            throw IllegalArgumentException("授权资料格式无效")
        }
        return value
    }

    fun random(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
