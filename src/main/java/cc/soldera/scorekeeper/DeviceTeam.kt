/*
 * Serializable record holding a team's id, name, payload string and opponent flag.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTeam(val id: String, val name: String, val payload: String, val isOpponent: Boolean)
