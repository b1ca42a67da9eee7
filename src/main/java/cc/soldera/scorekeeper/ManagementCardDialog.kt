package cc.soldera.scorekeeper

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.soldera.core.SavedManagementCard
import kotlinx.coroutines.CoroutineScope

// Body of the dialog that shows a newly issued management recovery card.
// The code stays hidden until the user reveals it; copying is only offered
// when the clipboard is allowed.
@Composable
internal fun ManagementCardText(
    card: SavedManagementCard,
    context: Context,
    revealed: MutableState<Boolean>,
    clipboardAllowed: MutableState<Boolean>,
) {
    Column { // vertical: Top; horizontal: Start
        Text(text = "球队：${card.teamName} · 版本 ${card.version}")
        Text(text = "新卡替代旧卡。请离线保存，勿发到球队群。")
        // The code and the share and copy actions appear only after reveal.
        if (revealed.value) {
            Text(text = card.code)
            // Keyed on context and card so a newly issued card replaces the captured one; sharing
            // sends the full card text, while copying sends only the code.
            TextButton(onClick = remember(context, card) {
                {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, card.text)
                    context.startActivity(Intent.createChooser(intent, "保存／分享恢复卡"))
                }
            }, content = TeamSecurityLabels.saveShareRecoveryCardLabel)
            TextButton(onClick = remember(context, card) {
                {
                    // The clipboard flag is read at click time, so turning it off later stops
                    // copying; while it is off this button does nothing.
                    if (clipboardAllowed.value) {
                        SharingClipboard.copy(context.applicationContext, "管理恢复卡", card.code)
                    }
                }
            }, content = TeamSecurityLabels.copyRecoveryCodeLabel)
        } else {
            TextButton(onClick = remember(revealed) { { revealed.value = true } }, content = TeamSecurityLabels.showRecoveryCardLabel)
        }
    }
}

// Confirm button of the recovery card dialog; enabled once the code has been revealed.
@Composable
internal fun ManagementCardConfirmButton(
    ui: SharingUi,
    scope: CoroutineScope,
    sharing: AndroidTeamSharing,
    card: SavedManagementCard,
    revealed: MutableState<Boolean>,
    savedCard: MutableState<SavedManagementCard?>,
) {
    // Stays disabled while a call is running or until the code has been revealed.
    TextButton(
        onClick = remember(ui, scope, sharing, card) {
            {
                ui.call(scope) { confirmRecoveryCard(sharing, card, ui, savedCard) }
            }
        },
        enabled = !ui.busy && revealed.value,
        content = TeamSecurityLabels.recoveryCardSavedLabel,
    )
}

// Dismiss button of the recovery card dialog; clears the shown card.
@Composable
internal fun ManagementCardDismissButton(ui: SharingUi, savedCard: MutableState<SavedManagementCard?>) {
    TextButton(
        onClick = remember { { savedCard.value = null } },
        enabled = !ui.busy,
        content = TeamSecurityLabels.saveLaterLabel,
    )
}
