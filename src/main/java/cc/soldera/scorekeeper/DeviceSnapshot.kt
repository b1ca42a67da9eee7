/*
 * Holds a device's full scorekeeping state as one kotlinx-serializable value, with an optional
 * current team ID and lists of teams, games, operations, drafts, backups, sources and archives.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

/**
 * The last three lists have empty defaults, so input that lacks those keys still decodes and
 * yields empty lists.
 */
@Serializable
data class DeviceSnapshot(
    val currentTeamID: String?,
    val teams: List<DeviceTeam>,
    val games: List<DeviceGame>,
    val operations: List<DeviceOperation>,
    val drafts: List<DeviceDraft>,
    val appleBackups: List<DeviceAppleBackup> = emptyList(),
    val appleSources: List<DeviceAppleSource> = emptyList(),
    val teamArchives: List<DeviceTeamArchive> = emptyList(),
)
