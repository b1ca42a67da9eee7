/*
 * Holds the result of an import: its id, game count, whether it already existed, and the optional
 * current team id.
 */
package cc.soldera.scorekeeper

data class AppleImportReceipt(
    val id: String,
    val gameCount: Int,
    val alreadyPresent: Boolean,
    val currentTeamID: String?,
)
