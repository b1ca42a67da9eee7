/*
 * Shared building blocks for the app's form screens: FormPage wraps a caller's fields in a
 * full-screen dialog with a header row, an optional progress bar and error line, and a scrolling
 * body, while CardBlock, Choices and ProductToggleRow draw cards, single-choice chips and labelled
 * switches inside it. None of them keep state of their own: every value shown comes in as a
 * parameter and every change goes back out through a callback, so the caller owns the state and
 * supplies it again on each recomposition.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

/**
 * A full-screen page over the app: back button, title, and an action button (hidden when [action] is
 * blank) that runs [save] once [canSave] and not [saving]. [secure] keeps the page out of screenshots.
 */
@Composable
internal fun FormPage(
    title: String,
    saving: Boolean,
    canSave: Boolean,
    actionTag: String = "",
    action: String,
    dismiss: () -> Unit,
    save: () -> Unit,
    secure: Boolean = false,
    error: String = "",
    danger: Boolean = false,
    dismissLabel: String = "取消",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Turning off the platform default width lets the dialog window span the screen, which the
    // Surface below fills; with secure false the window takes the secure policy it inherits
    // instead of forcing one.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = if (secure) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit,
        ),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = dismiss, modifier = Modifier.testTag("form-dismiss")) { Text(dismissLabel) }
                    Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (action.isNotBlank()) {
                        // While saving is true the button stays disabled even when canSave holds,
                        // so a second tap cannot start another save; a caller that passes no
                        // actionTag gets an empty test tag.
                        TextButton(onClick = save, enabled = canSave && !saving, modifier = Modifier.testTag(actionTag)) {
                            Text(action, color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                // The progress bar and error line sit between the header and the scrolling column,
                // so they stay in view however far the body is scrolled.
                if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.isNotBlank()) Text(error, Modifier.padding(16.dp, 4.dp), color = MaterialTheme.colorScheme.error)
                // Only this inner column scrolls, and it places 10 dp between each child the
                // caller emits.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = content,
                )
            }
        }
    }
}

/**
 * A full-width elevated card whose children stack with 6 dp gaps inside 16 dp horizontal and 12 dp
 * vertical padding; the caller's modifier is applied before fillMaxWidth.
 */
@Composable
internal fun CardBlock(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** One choice of [values] (stored value to label); choosing one hands its value to [onSelect]. */
@Composable
internal fun Choices(label: String, values: Map<String, String>, selected: String, onSelect: (String) -> Unit) {
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips follow the map's iteration order, which is insertion order for mapOf and associate
        // maps; a selected value that matches no key leaves every chip unselected.
        values.forEach { (value, name) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(name) })
        }
    }
}

/**
 * The title and smaller detail line take the row's free width, pushing the switch to the end;
 * toggling only reports the new checked value and changes nothing here.
 */
@Composable
internal fun ProductToggleRow(title: String, detail: String, checked: Boolean, testTag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(detail, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(testTag))
    }
}
