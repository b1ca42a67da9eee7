package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

// Falls back to player ids when the earlier keys tie.
class ReportThenById(private val primary: Comparator<SeasonPlayerStatistics>) : Comparator<SeasonPlayerStatistics> {
    override fun compare(a: SeasonPlayerStatistics, b: SeasonPlayerStatistics): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        // Ids ascend.
        return compareValues(
            a.player.id,
            b.player.id
        )
    }
}
