/*
 * Bundles a backup's version, payload bytes, parsed snapshot and team, opponent and game counts.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonObject

data class AppleBackupInspection(
    val version: Int,
    val payloadBytes: ByteArray,
    val snapshot: JsonObject,
    val teamCount: Int,
    val opponentCount: Int,
    val gameCount: Int,
)
