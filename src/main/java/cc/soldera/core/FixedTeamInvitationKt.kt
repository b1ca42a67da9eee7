/*
 * Builds QR images for team join and pair links, live-view links and watch links. Each public
 * function first checks its link's shape with require and any extra validation, then hands off to
 * the shared private encoder. That encoder checks the size, asks ZXing for a QR bit matrix and
 * turns it into a pixel array inside TeamInvitationQr. The FixedTeamInvitation extension takes the
 * team path with the invitation's join URL.
 */
package cc.soldera.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

fun FixedTeamInvitation.qr(size: Int = 256): TeamInvitationQr =
    teamServiceQr(url = url, size = size)

fun teamServiceQr(url: String, size: Int = 256): TeamInvitationQr {
    require(url.startsWith("https://teamlink.example/join#") || url.startsWith("https://teamlink.example/pair#"))
    // Join links go to TeamServiceLink.invitation and pair links to TeamServiceLink.pairing before
    // encoding.
    if (url.startsWith("https://teamlink.example/join#")) TeamServiceLink.invitation(url) else TeamServiceLink.pairing(url)
    return serviceQr(url, size)
}

fun liveViewQr(url: String, size: Int = 256): TeamInvitationQr {
    require(Regex("""https://app\.example/livestreaming/novideo/[A-F0-9]{24}""").matches(url))
    return serviceQr(url, size)
}

fun watchViewQr(url: String, size: Int = 256): TeamInvitationQr {
    require(Regex("""https://matches\.example/watch/#(?:live/[A-Za-z0-9_-]{32}|[A-Za-z0-9_-]{32}(?:/[A-Za-z0-9_-]{43})?)""").matches(url))
    // Only non-live links with a second path segment carry a secret to check
    val fragment = url.substringAfter("/watch/#").takeUnless { it.startsWith("live/") || !it.contains('/') }
    // A "#live/…" fragment or one without a slash becomes null and is skipped; for "#<32
    // chars>/<43 chars>" only the 43-character part reaches validate.
    fragment?.substringAfter('/')?.let(TeamSecrets::validate)
    return serviceQr(url, size)
}

private fun serviceQr(url: String, size: Int): TeamInvitationQr {
    // The default of 256 passes, while 100 or 2000 throws IllegalArgumentException before any
    // encoding.
    require(size in 128..1024)
    val matrix = MultiFormatWriter().encode(
        url,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    // Pixels are row-major, using the matrix's own width and height: with width 256, index 300
    // reads module (44, 1). Set modules become opaque black and the rest opaque white.
    return TeamInvitationQr(
        matrix.width,
        matrix.height,
        IntArray(matrix.width * matrix.height) { index ->
            if (matrix[index % matrix.width, index / matrix.width]) 0xff000000.toInt() else 0xffffffff.toInt()
        },
    )
}
