package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Tie-break on the player's uniform number, read as a number. A numeric
// comparison, because as a string "10" sorts before "9". A number that is
// not numeric counts as 0.
class ReportThenByNumericNumber<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        // The primary order wins, and the number is read only on a tie.
        if (result != 0) return result
        // "07" ties with "7", and "abc" ties with "0".
        val x = (a as SeasonPlayerStatistics).player.number.toIntOrNull() ?: 0
        val y = (b as SeasonPlayerStatistics).player.number.toIntOrNull() ?: 0
        return compareValues(x, y)
    }
}
