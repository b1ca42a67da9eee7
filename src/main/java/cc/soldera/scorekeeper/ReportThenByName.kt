package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Falls back to name order for players who tie on the earlier keys.
class ReportThenByName(private val primary: Comparator<SeasonPlayerStatistics>) : Comparator<SeasonPlayerStatistics> {
    override fun compare(a: SeasonPlayerStatistics, b: SeasonPlayerStatistics): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // String order is case-sensitive, so uppercase names sort before lowercase ones.
        return compareValues(
            a.player.name,
            b.player.name
        )
    }
}
