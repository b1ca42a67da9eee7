/*
 * Returns the text that sharing produces when it prepares dissolution of the current profile with
 * the typed input.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SharedTeamProfile

internal suspend fun prepareTeamDissolutionText(sharing: AndroidTeamSharing, current: SharedTeamProfile, typed: String): String =
    sharing.prepareTeamDissolution(current, typed, true)
