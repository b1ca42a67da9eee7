/*
 * Describes one batted-ball contact by a player, with derived classification and a flag for
 * whether any field location is known.
 */
package cc.soldera.core

data class PlayerContactRecord(
    val id: String,
    val gameID: String,
    val entryID: String,
    val inning: Int,
    val isTop: Boolean,
    val outcome: Outcome?,
    val result: String,
    val originalText: String,
    val observation: Observation?,
    val point: FieldPoint?,
    val region: String?
) {
    /**
     * Hits win first, then any recorded outs; a null outcome counts as zero outs and lands in
     * "other".
     */
    val category: String
        get() = if (outcome?.isHit == true) "hit" else if ((outcome?.outCount ?: 0) > 0) "out" else "other"
    val hasLocation: Boolean
        get() = point != null || region != null
}
