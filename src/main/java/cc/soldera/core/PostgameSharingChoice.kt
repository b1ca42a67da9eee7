package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * The team chosen for postgame sharing. `teamID == null` means no choice, and
 * then `teamName` must be null as well. Otherwise `teamID` goes through
 * [appleUUID] and `teamName` must not be blank.
 */
@Serializable
data class PostgameSharingChoice(
    val teamID: String? = null,
    val teamName: String? = null,
) {
    /**
     * Also runs during kotlinx deserialization, so stored data breaking these rules fails to load.
     */
    init {
        if (teamID != null) {
            appleUUID(teamID)
            require(!teamName.isNullOrBlank())
        } else {
            // Even an empty name fails here.
            require(teamName == null)
        }
    }
}
