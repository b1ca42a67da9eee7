/*
 * Pairs a launch-screen configuration with an optional bitmap, which defaults to null.
 */
package cc.soldera.scorekeeper

import android.graphics.Bitmap
import cc.soldera.core.LaunchScreenConfiguration

data class AndroidLaunchPresentation(
    val configuration: LaunchScreenConfiguration,
    val image: Bitmap? = null,
)
