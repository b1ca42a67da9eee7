/*
 * Serializable holder of viewer and member lists that rejects duplicate ids within either list.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class MatchViewers(
    val viewers: List<MatchViewer>,
    val members: List<MatchViewerMember>,
) {
    /**
     * A repeated id in either list throws IllegalArgumentException.
     */
    init {
        require(viewers.map { it.id }.distinct().size == viewers.size)
        require(members.map { it.id }.distinct().size == members.size)
    }

    override fun toString(): String = "MatchViewers(viewers=$viewers, members=$members)"
}
