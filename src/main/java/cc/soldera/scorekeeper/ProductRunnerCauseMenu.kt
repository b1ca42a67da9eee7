/*
 * Renders one runner's cause picker: a full-width button shows the current cause's label, and
 * tapping it opens a menu of the causes allowed for that decision. The allowed causes are filtered
 * from a fixed ordered map by whether a destination is set. Picking an item passes its code to
 * choose and closes the menu.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Decision

// Dropdown that lets the user pick the cause of a runner's change of status.
// The offered causes depend on whether the runner has a destination base (-1 means none).
@Composable
internal fun ProductRunnerCauseMenu(
    decision: Decision,
    choose: (String) -> Unit
) {
    // The open flag is keyed on playerID, so it resets to closed when the player changes but
    // survives configuration changes.
    val open = rememberSaveable(decision.playerID) { mutableStateOf(false) }
    // linkedMapOf keeps insertion order, so the menu lists causes in exactly this order.
    val causes = linkedMapOf(
        "hit" to "随本次击球",
        "relay" to "趁传进垒",
        "error" to "失误进垒",
        "award" to "裁判判给",
        "tag" to "进垒被触杀",
        "appeal" to "申诉出局",
        "pending" to "待确认"
    )
    // With destination -1 this leaves four codes (hit, tag, appeal, pending); otherwise it leaves
    // five (hit, relay, error, award, pending).
    val options = causes.filterKeys { cause ->
        if (decision.destination == -1) {
            cause in listOf("hit", "tag", "appeal", "pending")
        } else {
            cause !in listOf("tag", "appeal")
        }
    }
    Box {
        OutlinedButton(
            onClick = { open.value = true },
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("runner-cause-${decision.origin}")
        ) {
            // weight(1f) fills the leftover row width, pushing the current label and arrow to the
            // end.
            Text(
                "变化原因",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Start,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The lookup uses the filtered map, so a cause not allowed here, such as "tag" with a
            // destination set, shows the pending label.
            Text(options[decision.cause] ?: "待确认", fontSize = 12.sp)
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        // This exposes the menu items' test tags as resource IDs for UI tests.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            modifier = Modifier.semantics { testTagsAsResourceId = true }
        ) {
            // Item tags join origin and code, e.g. origin 2 with "hit" gives "runner-cause-2-hit".
            options.forEach { (code, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        choose(code)
                        open.value = false
                    },
                    modifier = Modifier.testTag("runner-cause-${decision.origin}-$code")
                )
            }
        }
    }
}
