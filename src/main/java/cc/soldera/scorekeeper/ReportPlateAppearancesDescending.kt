package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

class ReportPlateAppearancesDescending<T> : Comparator<T> {
    /**
     * Arguments are passed b before a, so more plate appearances sort first.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SeasonPlayerStatistics).batting.plateAppearances,
        (a as SeasonPlayerStatistics).batting.plateAppearances
    )
}
