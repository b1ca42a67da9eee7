/*
 * Commits a credential rotation that the vault has prepared. If the server reports the rotation
 * missing, it first prepares it on the server with the current token and then commits again. Only
 * after that does it let the vault finish the rotation. All of this runs under the vault's
 * monitor, so the begin, commit and finish steps do not interleave with other code that holds that
 * monitor.
 */
package cc.soldera.core

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TeamCredentialRotator(
    private val vault: RotatingTeamCredentials,
    private val transportFor: (String?) -> TeamTransport
) {
    fun rotate(expectedDeviceID: String): String = synchronized(vault.monitor) {
        val deviceID = appleUUID(expectedDeviceID)
        // Rotation needs a stored 32-byte encryption secret; this runs before beginRotation, so a
        // failure prepares nothing.
        check(vault.stableEncryptionSecret().size == 32) { "设备加密资料尚未保存，未更新授权" }
        val prepared = vault.beginRotation()
        val commitBody = buildJsonObject { put("rotationID", prepared.id) }
        // The commit is sent with the new prepared token; the prepare call below uses the current
        // token instead.
        val transport = transportFor(prepared.token)
        val committed = try {
            transport.request(
                "POST",
                "devices/credential-commit",
                commitBody
            )
        } catch (error: TeamServiceFault) {
            // Any other fault, including a 404 with a different code, propagates, and
            // finishRotation is not reached.
            if (error.status != 404 || error.code != "rotation_missing") throw error
            // The server has no record of this rotation yet: prepare it with the current token, then commit again
            val prepareBody = buildJsonObject {
                put("operationID", prepared.id)
                put("newToken", prepared.token)
            }
            val prepareResponse =
                transportFor(vault.currentToken()).request(
                    "POST",
                    "devices/credential-prepare",
                    prepareBody
                )
            // The rotationID that the server sends back must match the prepared ID; otherwise the
            // second commit is never sent.
            check(appleUUID(prepareResponse.getValue("rotationID").jsonPrimitive.content) == prepared.id) {
                "设备授权更新回执不一致"
            }
            transport.request("POST", "devices/credential-commit", commitBody)
        }
        // The vault finishes only if rotated is true and the returned deviceID matches the
        // expected one. A missing rotated field fails this check.
        check(
            committed["rotated"]?.jsonPrimitive?.boolean == true &&
                appleUUID(committed.getValue("deviceID").jsonPrimitive.content) == deviceID
        ) { "设备授权更新尚未确认，原待处理资料已保留" }
        vault.finishRotation(prepared)
        deviceID
    }
}
