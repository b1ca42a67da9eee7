/*
 * Orders season statistics so players with more plate appearances come first.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SeasonPlayerStatistics

class ReportPlateAppearancesDescending : Comparator<SeasonPlayerStatistics> {
    /**
     * Passing b before a reverses the natural order, making it descending.
     */
    override fun compare(a: SeasonPlayerStatistics, b: SeasonPlayerStatistics): Int = compareValues(
        b.batting.plateAppearances,
        a.batting.plateAppearances
    )
}
