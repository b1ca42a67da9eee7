/*
 * Fills the space with a themed, test-tagged box and passes two composition locals to its content:
 * whether the space is large enough for the wide layout, and the window's first separating fold.
 * The fold comes from collecting WindowManager layout updates for the Activity behind the
 * composition context; with no Activity it stays null.
 */
package cc.soldera.scorekeeper

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.catch

/** True when the space allotted to this viewport is large enough for the wide layout. */
internal val LocalWorkbenchWide = compositionLocalOf { false }
/**
 * Null is the default, meaning no separating fold, for content outside a PortraitViewport or when
 * none is reported.
 */
internal val LocalSeparatingFold = compositionLocalOf<SeparatingFold?> { null }

/**
 * Unwraps ContextWrapper base contexts recursively until an Activity is found, and returns null
 * when the chain ends in any other context.
 */
private fun android.content.Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

@Composable
fun PortraitViewport(tag: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context so the unwrap runs again only when the context changes; produceState is
    // keyed on the result, so a new Activity restarts collection.
    val activity = remember(context) { context.activity() }
    // Tracks the first separating fold reported for this activity's window, if any.
    val fold by produceState<SeparatingFold?>(null, activity) {
        if (activity != null) {
            // An error in the layout stream ends collection with the fold reset to null, so
            // content falls back to the no-fold layout.
            WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
                .catch { value = null }
                .collect { layout ->
                    value = layout.displayFeatures.filterIsInstance<FoldingFeature>()
                        .firstOrNull { it.isSeparating }?.let {
                            SeparatingFold(
                                Rect(
                                    it.bounds.left.toFloat(), it.bounds.top.toFloat(),
                                    it.bounds.right.toFloat(), it.bounds.bottom.toFloat(),
                                ),
                                it.orientation == FoldingFeature.Orientation.VERTICAL,
                            )
                        }
                }
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag(tag)
            .semantics { testTagsAsResourceId = true },
    ) {
        // Both limits must hold: 720×500 dp counts as wide, but 720×400 dp does not.
        CompositionLocalProvider(
            LocalWorkbenchWide provides (maxWidth >= 700.dp && maxHeight >= 480.dp),
            LocalSeparatingFold provides fold,
        ) { content() }
    }
}
