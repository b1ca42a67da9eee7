/*
 * Archives a rejected pending request with confirmation set, then refreshes the sharing UI.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.PendingDirectoryRequest

private suspend fun archiveRejectedRequest(
    sharing: AndroidTeamSharing,
    pending: PendingDirectoryRequest,
    ui: SharingUi,
) {
    sharing.archiveRejectedOperation(pending.id, confirmed = true)
    ui.refresh()
}
