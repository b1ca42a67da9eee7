/*
 * Holds fixed Chinese captions for the team security UI, covering new-device pairing, admin
 * recovery with a recovery code, device removal and saving a recovery card. Each value is a
 * composable lambda that emits one Material3 Text, so callers pass it straight into a slot instead
 * of writing the text inline. The lambdas with a RowScope receiver match the content slot of
 * Material3 buttons. The ones without a receiver match slots such as a text field label or a
 * dialog title. No state is kept, so any caller can reuse any value.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared label content for the buttons and text fields of TeamSecurityScreen.
object TeamSecurityLabels {

    /**
     * Reads 'Continue fetching results'. A RowScope label like this can only be invoked inside a
     * RowScope, which a Button content slot supplies.
     */
    internal val continueResultLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("续取结果")
    }

    /**
     * Reads 'Keep as pending check'.
     */
    internal val keepPendingLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "保留为待核对"
        )
    }

    /**
     * Reads 'Keep this device's record and reconcile'.
     */
    internal val keepLocalAndReconcileLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("保留本机记录并核对")
    }

    internal val viewArchivedHistoryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("查看保留比赛原始历史")
    }

    /**
     * Offers two actions in one caption, 'Show QR code / share to original device'.
     */
    internal val showQrCodeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "显示二维码／分享给原设备"
        )
    }

    internal val completePairingLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("球队与身份正确，完成配对")
    }

    internal val cancelPairingLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消本次配对")
    }

    /**
     * Has no receiver, so it fits a text field label slot rather than a button. The text reads
     * 'New device name'.
     */
    internal val newDeviceNameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("新设备名称")
    }

    internal val createPairingRequestLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "生成新设备配对请求"
        )
    }

    /**
     * Receiver-less prompt for the field where the request from the new device is pasted.
     */
    internal val pastePairingRequestLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            "粘贴新设备配对请求"
        )
    }

    internal val checkNewDeviceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("核对新设备")
    }

    internal val revokeThisPairingLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("撤销这次待确认配对")
    }

    internal val authorizeThisDeviceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("授权这台新设备")
    }

    internal val cancelCheckAndReenterLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消核对，重新输入")
    }

    /**
     * The prompt names the BMREC1 prefix that the pasted recovery code is expected to start with.
     * The text itself does no checking of what is typed.
     */
    internal val pasteRecoveryCodeLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("粘贴 BMREC1 开头的恢复码")
    }

    internal val teamNicknameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("你的队内称呼")
    }

    internal val checkRecoveredTeamLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("核对恢复的球队")
    }

    internal val restoreAdminLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("恢复管理权")
    }

    internal val cancelCheckLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消核对")
    }

    internal val authorizeMyDeviceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("授权我的新设备")
    }

    internal val revokePendingPairingLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("撤销待确认配对")
    }

    internal val removeDeviceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("移除此设备")
    }

    /**
     * Generic 'Confirm' and 'Cancel' captions, unlike the task-specific cancel labels above such
     * as cancelPairingLabel.
     */
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("确认")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消")
    }

    /**
     * Reads 'New device pairing request'. Because it has no receiver, it suits a dialog title
     * slot.
     */
    internal val pairingRequestTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text("新设备配对请求")
    }

    internal val shareToOriginalDeviceLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("分享给原设备")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("完成")
    }

    internal val copyPairingLinkLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("复制配对链接")
    }

    /**
     * Reads 'Admin recovery card'.
     */
    internal val recoveryCardTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text("管理恢复卡")
    }

    internal val saveShareRecoveryCardLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "保存／分享恢复卡"
        )
    }

    internal val copyRecoveryCodeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("复制恢复码")
    }

    internal val showRecoveryCardLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("显示恢复卡")
    }

    /**
     * Reads 'I have saved the recovery card'. The saveLaterLabel below is its counterpart, 'Save
     * later'.
     */
    internal val recoveryCardSavedLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("我已保存恢复卡")
    }

    internal val saveLaterLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("稍后保存")
    }
}
