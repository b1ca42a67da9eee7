package cc.soldera.scorekeeper

import cc.soldera.core.Player

// Numeric comparison: uniform numbers read as numbers, not as strings; a
// number that is not numeric counts as 0.
class RosterNumericNumber : Comparator<Player> {
    override fun compare(a: Player, b: Player): Int {
        // Leading zeros are ignored, so "07" equals "7", and a blank number counts as 0.
        val x = a.number.toIntOrNull() ?: 0
        val y = b.number.toIntOrNull() ?: 0
        return compareValues(x, y)
    }
}
