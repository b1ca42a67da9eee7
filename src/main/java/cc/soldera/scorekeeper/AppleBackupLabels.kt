/*
 * Stores composable lambdas, each rendering one fixed Text string, as values so a single instance
 * can be passed to any matching content slot.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ImportedIosSourceLabel: @Composable RowScope.() -> Unit = {
    Text("\u5df2\u5bfc\u5165\u7684 iOS \u6765\u6e90\u5907\u4efd")
}

internal val KeepOriginalBackupLabel: @Composable RowScope.() -> Unit = {
    Text("\u4fdd\u5b58\u539f\u59cb\u5907\u4efd")
}

internal val KeepContinuousNotesLabel: @Composable RowScope.() -> Unit = {
    Text("\u4fdd\u5b58\u542b\u7eed\u8bb0\u5907\u4efd")
}

internal val DoneLabel: @Composable RowScope.() -> Unit = {
    Text("\u5b8c\u6210")
}

/**
 * Has no RowScope receiver, so it fits plain () -> Unit slots.
 */
internal val IosSourceBackupTitle: @Composable () -> Unit = {
    Text("iOS \u6765\u6e90\u5907\u4efd")
}
