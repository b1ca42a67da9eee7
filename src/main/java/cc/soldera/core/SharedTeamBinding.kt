/*
 * Links a local team ID to a different cloud team ID.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class SharedTeamBinding(
    val localTeamID: String,
    val cloudTeamID: String,
) {
    init {
        appleUUID(localTeamID)
        appleUUID(cloudTeamID)
        // Throws IllegalArgumentException when the IDs differ only in letter case.
        require(!localTeamID.equals(cloudTeamID, ignoreCase = true))
    }
}
