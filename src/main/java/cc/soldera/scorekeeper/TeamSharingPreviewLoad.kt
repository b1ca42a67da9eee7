/*
 * Fetches a preview for one requested invitation text and records which text it belongs to, then
 * reloads the sharing state.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.TeamInvitationPreview

private suspend fun loadInvitationPreview(
    api: AndroidTeamSharing,
    requested: String,
    ui: SharingUi,
    joinCode: MutableState<String>,
    joinPreview: MutableState<TeamInvitationPreview?>,
    previewedCode: MutableState<String>,
) {
    val preview = api.previewInvitation(requested)
    // Only keep the preview if the invitation text hasn't changed meanwhile
    if (joinCode.value == requested) {
        joinPreview.value = preview
        previewedCode.value = requested
    }
    // Runs whether or not the preview was kept.
    ui.state = api.state()
}
