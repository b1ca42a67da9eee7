/*
 * Immutable kotlinx-serializable record pairing an Int count, a String-to-Int map and a String
 * set.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Because unearnedRunnerIDs has a default, input that omits it still decodes, as an empty set.
 */
@Serializable
data class StatisticsRuling(
    val runsBattedIn: Int,
    val earnedRuns: Map<String, Int>,
    val unearnedRunnerIDs: Set<String> = emptySet(), 
)
