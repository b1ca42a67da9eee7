/*
 * Serializable team member record; construction passes id to appleUUID and nickname to teamText.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
public data class SharedTeamMember(
    val id: String,
    val nickname: String,
    val role: TeamRole,
    val revision: Long,
) {
    init {
        appleUUID(id)
        teamText(nickname, true)
        // A revision of zero or below throws IllegalArgumentException, so the smallest accepted
        // revision is 1.
        require(revision > 0L)
    }
}
