/*
 * Wraps content in a MaterialTheme whose colours come from one of two fixed schemes, chosen by
 * appearance. Any colour role not set here keeps the Material default for that scheme.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * appearance is "light", "dark" or "system" (anything else follows the system too). The greens come
 * from the launch colours, the error red from ProductRed.
 */
@Composable
fun BaseballTheme(appearance: String, content: @Composable () -> Unit) {
    // With "light" or "dark" the system setting is never read.
    val dark = when (appearance) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) {
            darkColorScheme(
                primary = Color(0xFFC6D5CC), secondaryContainer = Color(0xFF214235), background = Color(0xFF092A2A),
                surface = Color(0xFF092A2A), surfaceContainer = Color(0xFF214235), error = Color(0xFFFFB4A9),
            )
        } else {
            // Light swaps the two greens of the dark scheme: dark's primary becomes
            // primaryContainer and secondaryContainer, and dark's container green becomes primary.
            lightColorScheme(
                primary = Color(0xFF214235), primaryContainer = Color(0xFFC6D5CC), secondaryContainer = Color(0xFFC6D5CC),
                background = Color(0xFFFFFCF0), surface = Color(0xFFFFFCF0), surfaceContainer = Color(0xFFF9EFDA), error = ProductRed,
            )
        },
        content = content,
    )
}
