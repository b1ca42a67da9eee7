package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/** Apple backup entry holding its original and current versions. */
@Serializable
data class DeviceAppleBackup(
    val id: String,
    val name: String,
    val gameCount: Int,
    val original: String,
    val current: String,
)
