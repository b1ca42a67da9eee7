package cc.soldera.scorekeeper

import cc.soldera.core.Player

// Falls back to the player id when the earlier keys tie.
class RosterThenById<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // Ids ascend, and the cast throws ClassCastException if T is not Player.
        return compareValues((a as Player).id, (b as Player).id)
    }
}
