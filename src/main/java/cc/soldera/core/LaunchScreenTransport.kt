/*
 * Supplies launch-screen configuration bytes and image bytes for a descriptor.
 */
package cc.soldera.core

import java.io.IOException

interface LaunchScreenTransport {
    @Throws(IOException::class)
    fun configuration(): ByteArray

    @Throws(IOException::class)
    fun image(descriptor: LaunchBackgroundImage): ByteArray
}
