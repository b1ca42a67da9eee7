/*
 * Holds what scope counts: incomplete games, pending records and coach-pitch-only.
 */
package cc.soldera.core

data class ReportStatisticsScope(
    val incompleteGames: Int,
    val pendingRecords: Int,
    val coachPitchOnly: Boolean,
)
