/*
 * Serializable viewer member record; construction checks id and nickname and accepts granted only
 * as 0 or 1, since 0..<2 excludes 2.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class MatchViewerMember(val id: String, val nickname: String, val granted: Int) {
    init {
        appleUUID(id)
        teamText(nickname, true)
        require(granted in 0..<2)
    }
}
