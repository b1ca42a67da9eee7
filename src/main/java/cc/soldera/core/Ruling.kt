/*
 * Holds the serializable outcome of a play; with no arguments, a ruling is final, dead-ball and
 * gives no credit, runs or error.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any property missing from the input with the default
 * shown here.
 */
@Serializable
data class Ruling(
    val previousPlay: String = "notApplicable",
    val plateAppearance: String = "continueAtBat",
    val countsAsAtBat: Boolean = false,
    val isFinal: Boolean = true,
    val battingCredit: String = "none",
    val runsBattedIn: Int = 0,
    val earnedRuns: Int = 0,
    val errorPlayerID: String? = null,
    val ballStatus: String = "dead"
)
