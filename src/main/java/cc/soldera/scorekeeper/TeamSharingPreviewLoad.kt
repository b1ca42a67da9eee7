package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.TeamInvitationPreview

/**
 * The input is stored with the preview so joining can check that it still matches.
 */
private suspend fun loadInvitationPreview(
    api: AndroidTeamSharing,
    requested: String,
    ui: SharingUi,
    invitationDelegate: MutableState<String>,
    previewDelegate: MutableState<TeamInvitationPreview?>,
    previewInputDelegate: MutableState<String>,
) {
    val preview = api.previewInvitation(requested)
    // Only keep the preview if the invitation text hasn't changed meanwhile
    if (invitationDelegate.value == requested) {
        previewDelegate.value = preview
        previewInputDelegate.value = requested
    }
    // State is refreshed even when a stale preview is dropped.
    ui.state = api.state()
}
