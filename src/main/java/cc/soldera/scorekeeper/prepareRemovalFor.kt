/*
 * Returns the sharing API's prepared removal string for a device, read against the currently
 * selected team's value.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import cc.soldera.core.PairedTeamDevice

internal suspend fun prepareRemovalFor(
    sharing: AndroidTeamSharing,
    device: PairedTeamDevice,
    selectedTeam: MutableState<String>,
): String = sharing.prepareDeviceRemoval(selectedTeam.value, device, true)
