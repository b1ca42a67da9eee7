/*
 * Delegates preparing a dissolved team's restoration to AndroidTeamSharing.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.DissolvedTeam

suspend fun prepareTeamRestoration(sharing: AndroidTeamSharing, team: DissolvedTeam): String {
    // The second argument is fixed at true, and the resulting string is returned unchanged.
    return sharing.prepareTeamRestoration(team, true)
}
