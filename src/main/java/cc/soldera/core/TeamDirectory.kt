/*
 * A serializable list of teams whose IDs must be unique regardless of case, plus a recovery epoch
 * passed to appleUUID.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class TeamDirectory(val teams: List<RemoteTeam>, val recoveryEpoch: String) {
    init {
        appleUUID(recoveryEpoch)
        require(teams.map { it.id.lowercase() }.distinct().size == teams.size)
    }
}
