/*
 * Bundles the eligible and selected games with full, recent3 and recent10 aggregates and the
 * selection's scope.
 */
package cc.soldera.core

data class PlayerStatisticsSelection(
    val eligibleGames: List<Game>,
    val selectedGames: List<Game>,
    val statistics: SeasonPlayerStatistics,
    val recent3: SeasonPlayerStatistics,
    val recent10: SeasonPlayerStatistics,
    val scope: ReportStatisticsScope
)
