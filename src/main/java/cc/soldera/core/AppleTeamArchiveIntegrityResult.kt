/*
 * Immutable value holding a version, a team name, and total and active game counts.
 */
package cc.soldera.core

data class AppleTeamArchiveIntegrityResult(val version: Int, val teamName: String, val gameCount: Int, val activeGameCount: Int)
