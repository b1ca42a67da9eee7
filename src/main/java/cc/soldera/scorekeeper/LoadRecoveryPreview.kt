/*
 * Parses recovery text and stores the API's preview of the parsed input in the given state.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState

import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.ManagementRecoveryStatus

suspend fun loadRecoveryPreview(
    api: AndroidTeamSharing,
    text: String,
    recoveryPreview: MutableState<ManagementRecoveryStatus?>,
) {
    // If parsing throws, the state keeps its previous preview.
    val parsed = ManagementRecoveryInput.parse(text)
    recoveryPreview.value = api.previewRecovery(parsed)
}
