package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Falls back to player ids when the earlier keys tie.
class ReportThenById<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // Ids ascend, and the cast throws ClassCastException only once the primary ties.
        return compareValues(
            (a as SeasonPlayerStatistics).player.id,
            (b as SeasonPlayerStatistics).player.id
        )
    }
}
