/*
 * Holds five text fields for one rule term, including abbreviation and example.
 */
package cc.soldera.scorekeeper

data class RuleItem(
    val category: String,
    val term: String,
    val abbreviation: String,
    val explanation: String,
    val example: String
)
