/*
 * Compose building blocks for the team sharing screen: the buttons, title and message for a
 * pending SharingConfirmation, and the body and buttons of a team invitation dialog. Both dialogs
 * are driven by a MutableState the caller owns: a non-null value shows the dialog, and the buttons
 * here write null to dismiss it. The invitation body shows the QR bitmap, the URL, a fixed notice
 * and a share button.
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

@Composable
internal fun ConfirmButton(
    confirmation: SharingConfirmation,
    state: MutableState<SharingConfirmation?>
) {
    // Dismisses the dialog before running the action, so if the action puts a new confirmation
    // into the same state, the clear does not wipe it out.
    TextButton(onClick = {
        setConfirmation(state, null)
        confirmation.action()
    }) {
        confirm()
    }
}

@Composable
internal fun CancelButton(state: MutableState<SharingConfirmation?>) {
    TextButton(onClick = { setConfirmation(state, null) }) { cancel() }
}

@Composable
internal fun ConfirmTitle(confirmation: SharingConfirmation) {
    Text(confirmation.title)
}

@Composable
internal fun ConfirmMessage(confirmation: SharingConfirmation) {
    Text(confirmation.message)
}

@Composable
internal fun InvitationContent(
    bitmap: ImageBitmap,
    invitation: FixedTeamInvitation,
    context: android.content.Context
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // FilterQuality.None scales the QR bitmap without smoothing so module edges stay sharp at
        // 210dp, and the white background keeps contrast on dark themes.
        Image(
            bitmap = bitmap,
            contentDescription = "球队邀请二维码",
            modifier = Modifier.size(210.dp).background(Color.White),
            filterQuality = FilterQuality.None
        )
        Text(invitation.url)
        Text("固定链接可供多人以成员身份加入。手动更换后旧链接失效，已加入成员不受影响。")
        // Sends the URL as plain text through the system chooser, so the user picks the target app
        // each time.
        TextButton(onClick = {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, invitation.url)
            context.startActivity(Intent.createChooser(intent, "分享球队邀请"))
        }) { shareInvite() }
    }
}

@Composable
internal fun CopyLinkButton(
    owner: LifecycleOwner,
    context: android.content.Context,
    invitation: FixedTeamInvitation
) {
    TextButton(onClick = {
        // Only touch the clipboard while the screen is in the foreground
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Passes the application context, not the composable's context, along with the label
            // and the URL.
            SharingClipboard.copy(context.applicationContext, "球队邀请", invitation.url)
        }
    }) { copyInviteLink() }
}

@Composable
internal fun CloseInvitationButton(state: MutableState<FixedTeamInvitation?>) {
    TextButton(onClick = { closeInvitation(state) }) { done() }
}

private fun closeInvitation(state: MutableState<FixedTeamInvitation?>) {
    state.value = null
}
