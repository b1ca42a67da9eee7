/*
 * Holds a QR image as its width, height and a flat array of pixels.
 */
package cc.soldera.core

data class TeamInvitationQr(val width: Int, val height: Int, val pixels: IntArray)
