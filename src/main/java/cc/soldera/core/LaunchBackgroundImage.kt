/*
 * Holds serializable metadata for a launch background image, and validate() throws
 * IllegalArgumentException when any field breaks the format, path or size limits.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class LaunchBackgroundImage(
    val path: String,
    val sha256: String,
    val mimeType: String,
    val byteCount: Int,
    val width: Int,
    val height: Int,
) {
    fun validate() {
        require(mimeType in setOf("image/png", "image/jpeg"))
        require(Regex("[a-f0-9]{64}").matches(sha256))
        // The path must name the hash with an extension matching the type, so a PNG needs
        // "<sha256>.png" and a JPEG "<sha256>.jpg".
        require(path == "/api/v3/app/launch-assets/$sha256.${if (mimeType == "image/png") "png" else "jpg"}")
        require(byteCount in 1..3_145_728)
        // The product is taken as Long to rule out Int overflow.
        require(width in 1..4_096 && height in 1..8_192 && width.toLong() * height <= 16_000_000)
    }
}
