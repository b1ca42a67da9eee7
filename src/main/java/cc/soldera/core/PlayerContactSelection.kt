/*
 * Holds the contacts chosen for a player over gameCount games and tallies them by category and
 * location.
 */
package cc.soldera.core

data class PlayerContactSelection(
    val gameCount: Int,
    val contacts: List<PlayerContactRecord>
) {
    /**
     * Counts overlap: a hit with no point or region adds to both this and hitCount.
     */
    val unknownCount: Int
        get() = contacts.count { !it.hasLocation }
    val hitCount: Int
        get() = contacts.count { it.category == "hit" }
    val outCount: Int
        get() = contacts.count { it.category == "out" }
    val otherCount: Int
        get() = contacts.count { it.category == "other" }
}
