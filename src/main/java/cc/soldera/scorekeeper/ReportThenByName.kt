package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Falls back to name order for players who tie on the earlier keys.
class ReportThenByName<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // String order is case-sensitive, so uppercase names sort before lowercase ones.
        return compareValues(
            (a as SeasonPlayerStatistics).player.name,
            (b as SeasonPlayerStatistics).player.name
        )
    }
}
