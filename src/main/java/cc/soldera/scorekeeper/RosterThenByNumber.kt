package cc.soldera.scorekeeper

import cc.soldera.core.Player

// Breaks ties of the earlier keys on the number as text.
class RosterThenByNumber(private val primary: Comparator<Player>) : Comparator<Player> {
    override fun compare(a: Player, b: Player): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // As text, "07" sorts before "7", splitting ties the numeric comparison leaves.
        return compareValues(a.number, b.number)
    }
}
