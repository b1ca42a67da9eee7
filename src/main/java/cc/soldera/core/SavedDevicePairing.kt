/*
 * Holds a device pairing request with its token, which is checked on construction.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/** 新设备配对请求与其票据一并保存。 */
@Serializable
data class SavedDevicePairing(val token: String, val request: DevicePairing) {
    init { TeamSecrets.validate(token) }
    /**
     * Omits the token from the string output.
     */
    override fun toString(): String = "SavedDevicePairing(id=${request.id}, status=${request.status})"
}
