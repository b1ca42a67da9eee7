/*
 * Turns one submitted form into a single prepare call on the sharing API and returns that call's
 * String result. "create" means create or publish, "profile" edits the team, "join" joins via an
 * invitation, and any other kind edits a roster player.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamInvitationPreview

internal suspend fun submitTeamSharing(
    kind: String,
    submittedLocal: String,
    api: AndroidTeamSharing,
    submittedName: String,
    submittedNick: String,
    reviewedPreview: TeamInvitationPreview?,
    reviewedInput: String,
    submittedInvitation: String,
    profile: SharedTeamProfile?,
    submittedShort: String,
    submittedCity: String,
    submittedNumbers: String,
    player: SharedRosterPlayer?,
    submittedChinese: String,
    submittedEnglish: String,
    submittedArchive: Boolean,
): String = when (kind) {
    "create" ->
        if (submittedLocal.isEmpty())
            // An empty submittedLocal creates a new team from the name; a non-empty one goes to
            // preparePublish with the nickname instead.
            api.prepareCreate(submittedName, submittedNick)
        else
            api.preparePublish(submittedLocal, submittedNick)

    "profile" -> {
        // Throws IllegalArgumentException when no profile is given; the edit is tied to its id and
        // revision.
        val team = requireNotNull(profile)
        api.prepareProfile(
            team.id,
            team.revision,
            submittedName,
            submittedShort,
            submittedCity,
        )
    }

    "join" -> {
        // Throws IllegalStateException unless a preview exists and was made for exactly the
        // invitation text being submitted.
        check(reviewedPreview != null && reviewedInput == submittedInvitation) {
            "邀请已改变，请重新预览"
        }
        api.prepareJoin(submittedInvitation, submittedNick)
    }

    else -> {
        // Jersey numbers are entered separated by '/'
        val numbers = submittedNumbers.split('/').map(String::trim).filter(String::isNotEmpty)
        // For example, " 7 / 23/ " yields ["7", "23"]. An existing player keeps its other fields
        // through copy; a new player is built without submittedArchive.
        val updated = player?.copy(
            chineseName = submittedChinese,
            englishName = submittedEnglish,
            numbers = numbers,
            archived = submittedArchive,
        ) ?: SharedRosterPlayer.new(submittedChinese, submittedEnglish, numbers)
        val team = requireNotNull(profile)
        api.preparePlayer(team.id, team.revision, updated)
    }
}
