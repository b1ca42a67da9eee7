/*
 * Groups a batting line, contacts and counts, each defaulting to empty or zero.
 */
package cc.soldera.core

data class Performance(
    val line: BattingLine = BattingLine(),
    val contacts: List<Contact> = emptyList(),
    val missingLocations: Int = 0,
    val gameCount: Int = 0,
    val incompleteGames: Int = 0
)
