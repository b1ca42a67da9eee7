/*
 * Serializable record pairing an id with an original string.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTeamArchive(val id: String, val original: String)
