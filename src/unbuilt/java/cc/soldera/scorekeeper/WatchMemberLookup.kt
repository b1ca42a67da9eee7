package cc.soldera.scorekeeper

import cc.soldera.core.MatchViewerMember
import cc.soldera.core.SharedMatchDocument

/**
 * Strict unless granted is exactly 1; zero or any other value requests strict lookup.
 */
internal fun watchMemberLookup(
    api: AndroidTeamSharing,
    document: SharedMatchDocument,
    member: MatchViewerMember,
): suspend () -> String = {
    api.watchMember(
        document = document,
        memberId = member.id,
        strict = member.granted != 1,
    )
}
