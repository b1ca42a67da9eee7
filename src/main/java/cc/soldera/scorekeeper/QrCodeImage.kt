/*
 * Turns a TeamInvitationQr's pixels into an ImageBitmap and draws it.
 */
package cc.soldera.scorekeeper

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import cc.soldera.core.TeamInvitationQr

/** A QR code's matrix (TeamInvitationQr's row-major ARGB pixels), drawn module for module without smoothing. */
@Composable
fun QrCodeImage(qr: TeamInvitationQr, modifier: Modifier = Modifier) {
    // The bitmap is built again only when qr changes; createBitmap needs at least width times
    // height pixels.
    val bitmap = remember(qr) { Bitmap.createBitmap(qr.pixels, qr.width, qr.height, Bitmap.Config.ARGB_8888).asImageBitmap() }
    // The white background shows behind any transparent pixels.
    Image(bitmap, null, modifier.background(Color.White), filterQuality = FilterQuality.None)
}
