/*
 * Renders a saved management card whose recovery code stays hidden until the reveal button sets
 * the caller-owned state flag to true. Once revealed, the code is displayed alongside two buttons:
 * one sends the card through the system share chooser, and the other copies the code through
 * SharingClipboard.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.IncomingTeamLink
import cc.soldera.core.IncomingTeamLinkKind
import cc.soldera.core.SavedManagementCard
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SharingCardColumn(
    card: SavedManagementCard, context: Context, owner: LifecycleOwner,
    state: MutableState<Boolean>,
) {
    Column {
        Text("球队：${card.teamName} · 版本 ${card.version}")
        Text("持卡可恢复管理权并使旧授权失效，请离线妥善保存，勿发到球队群。")
        // The flag belongs to the caller and nothing here sets it back to false, so the code stays
        // revealed for as long as that MutableState keeps true.
        if (state.value) {
            Text(card.code)
            TextButton(onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The share payload is card.text, a different field from the card.code that is
                    // displayed and copied.
                    putExtra(Intent.EXTRA_TEXT, card.text)
                }
                context.startActivity(Intent.createChooser(intent, "保存／分享恢复卡"))
            }, content = saveShareRecoveryCard)
            TextButton(onClick = {
                // Only copy while the screen is in the foreground.
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // The clipboard helper gets the application context rather than the
                    // composable's context.
                    SharingClipboard.copy(context.applicationContext, "管理恢复卡", card.code)
                }
            }, content = copyRecoveryCode)
        } else {
            TextButton(onClick = { state.value = true }, content = showRecoveryCard)
        }
    }
}
