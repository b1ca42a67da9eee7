/*
 * Starts team sharing from a SharingUi. Taps are ignored while busy, and the saved management card
 * is cleared. Then call runs a suspend block that saves the team and creates a member token only
 * after a successful save.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.FixedTeamInvitation
import kotlinx.coroutines.CoroutineScope

private fun SharingUi.startSharing(
    scope: CoroutineScope,
    state: MutableState<SavedManagementCard?>
) {
    if (busy) return
    setSavedCard(state, null)
    call(scope, suspend { teamSharingScreenSuspend() })
}

private fun SharingUi.teamSharingScreenSuspend() {
    saveTeam()
    // Needs a positive id as well as success, so a team whose id is 0 or below never gets a token.
    if (actionSucceeded() && team.id > 0) {
        createMemberToken()
    }
}
