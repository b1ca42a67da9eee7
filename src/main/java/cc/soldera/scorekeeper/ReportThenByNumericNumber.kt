package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Tie-break on the player's uniform number, read as a number. A numeric
// comparison, because as a string "10" sorts before "9". A number that is
// not numeric counts as 0.
class ReportThenByNumericNumber(private val primary: Comparator<SeasonPlayerStatistics>) : Comparator<SeasonPlayerStatistics> {
    override fun compare(a: SeasonPlayerStatistics, b: SeasonPlayerStatistics): Int {
        val result = primary.compare(a, b)
        // The primary order wins, and the number is read only on a tie.
        if (result != 0) return result
        // "07" ties with "7", and "abc" ties with "0".
        val x = a.player.number.toIntOrNull() ?: 0
        val y = b.player.number.toIntOrNull() ?: 0
        return compareValues(x, y)
    }
}
