package cc.soldera.scorekeeper

import cc.soldera.core.Player

// Falls back to the player id when the earlier keys tie.
class RosterThenById(private val primary: Comparator<Player>) : Comparator<Player> {
    override fun compare(a: Player, b: Player): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // Ids ascend.
        return compareValues(a.id, b.id)
    }
}
