package cc.soldera.scorekeeper

import cc.soldera.core.MatchViewerMember
import cc.soldera.core.SharedMatchDocument

/**
 * Allows unless granted is exactly 1; zero or any other value asks to allow.
 */
internal fun prepareViewerMemberToggleAction(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    member: MatchViewerMember,
): suspend () -> String = {
    api.watchMember(
        expected = document,
        id = member.id,
        allow = member.granted != 1,
    )
}
