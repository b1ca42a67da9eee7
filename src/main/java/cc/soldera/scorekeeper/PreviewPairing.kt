package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.DevicePairing

// Shows a preview of the pairing for the selected team and resets the confirmation checkbox.
internal suspend fun previewPairing(api: AndroidTeamSharing, token: Result<String>, selectedTeam: MutableState<String>, preview: MutableState<DevicePairing?>, checked: MutableState<Boolean>) {
    // A failed token throws here, leaving the preview and checkbox unchanged.
    preview.value = api.previewPairing(selectedTeam.value, token.getOrThrow())
    // Reset for each new preview, so an earlier tick does not carry over.
    checked.value = false
}
