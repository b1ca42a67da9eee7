/*
 * A serializable pair of optional away and home sides, each defaulting to null.
 */
package cc.soldera.scorekeeper

import kotlinx.serialization.Serializable

@Serializable
internal data class CompactLineupDraft(
    val away: CompactLineupSide? = null,
    val home: CompactLineupSide? = null
)
