package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/** Links a game to the Apple backup it came from. */
@Serializable
data class DeviceAppleSource(
    val gameID: String,
    val backupID: String,
)
