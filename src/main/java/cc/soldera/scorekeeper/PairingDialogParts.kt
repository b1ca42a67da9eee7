/*
 * Builds pieces of a device-pairing dialog: buttons that reset the dialog's nullable state
 * holders, a copy button gated by a boolean state, and a QR panel that shows a passphrase and
 * offers it to the system share sheet. Each close, dismiss or confirm handler writes null into its
 * MutableState. Confirming clears the confirmation state before running the stored action.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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

@Composable
internal fun CloseButton(state: MutableState<String?>) {
    // The click goes through onCloseClick, which writes null into the shared text state.
    TextButton(onClick = { onCloseClick(state) }) { Text("关闭") }
}

// Copies the pairing text only when the clipboard is allowed.
@Composable
private fun CopyButton(context: Context, text: String, state: MutableState<Boolean>) {
    TextButton(onClick = {
        if (isCopyAllowed(state)) {
            // The clip label is fixed, and the text argument is copied unchanged.
            SharingClipboard.copy(context.applicationContext, "设备配对", text)
        }
    }) { Text("复制文本") }
}

@Composable
internal fun DismissButton(state: MutableState<SharingConfirmation?>) {
    TextButton(onClick = { onDismissClick(state) }) { Text("取消") }
}

/**
 * Every share-text write in this file passes null, through clearShareText or onCloseClick.
 */
private fun setShareText(state: MutableState<String?>, value: String?) { state.value = value }

private fun clearShareText(state: MutableState<String?>): Unit {
    setShareText(state, null)
}

private fun clearConfirmation(state: MutableState<SharingConfirmation?>): Unit {
    setConfirmation(state, null)
}

@Composable
internal fun QrContent(
    bitmap: ImageBitmap,
    passphrase: String,
    context: Context
) {
    Column {
        Image(
            bitmap = bitmap, contentDescription = "新设备配对二维码",
            modifier = Modifier
                .size(210.dp)
                .background(Color.White), filterQuality = FilterQuality.None
        )
        Text(passphrase)
        Text("请只发给自己的原设备，并核对两台设备上的同一短语。")
        TextButton(onClick = { shareText(context, passphrase) }) { Text("分享") }
    }
}

private fun shareText(context: Context, text: String): Unit {
    val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain")
    // createChooser shows the app picker each time, rather than sending to a remembered default
    // app.
    context.startActivity(Intent.createChooser(intent, "分享配对请求"))
}

private fun isCopyAllowed(allowed: MutableState<Boolean>): Boolean {
    return allowed.value
}

private fun onCloseClick(state: MutableState<String?>) {
    setShareText(state, null)
}

private fun onDismissClick(state: MutableState<SharingConfirmation?>) {
    setConfirmation(state, null)
}

// Closes the dialog before running the confirmed action.
private fun onConfirmClick(
    confirmation: SharingConfirmation,
    state: MutableState<SharingConfirmation?>
) {
    setConfirmation(state, null)
    // The state is nulled first, so a new confirmation the action sets stays in place.
    confirmation.action.invoke()
}
