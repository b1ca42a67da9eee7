package cc.soldera.scorekeeper

import cc.soldera.core.Player

// Breaks ties of the earlier keys on the number as text.
class RosterThenByNumber<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // As text, "07" sorts before "7", splitting ties the numeric comparison leaves.
        return compareValues((a as Player).number, (b as Player).number)
    }
}
