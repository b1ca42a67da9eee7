/*
 * Renders one runner's collapsible decision card, revealing sections step by step: the header
 * always, then the destination grid once expanded, the cause menu when causes are shown and the
 * runner leaves the base, and the extra-route editor for certain causes. Every edit builds a copy
 * of the Decision and hands it to onDecisionChange, so the caller owns and stores the decision.
 * The two MutableState parameters are hoisted UI state that the card both reads and writes. Both
 * record which runner is open by its playerID.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Decision
import cc.soldera.core.Fielding
import cc.soldera.core.Game

// One runner's decision card: the destination grid, the cause menu and the extra route controls.
@Composable
fun ProductRunnerCard(
    decision: Decision,
    expandedRunner: MutableState<String?>,
    expanded: Boolean,
    onDecisionChange: (Decision) -> Unit,
    showCause: Boolean,
    selectedExtraRunner: MutableState<String?>,
    reuse: Fielding?,
    game: Game,
    label: String
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The header stays tappable whether the card is expanded or not, so it is the only way to
        // collapse the card.
        Surface(
            onClick = {
                // Tapping an expanded card collapses it, otherwise it expands this runner.
                expandedRunner.value = if (expanded) null else decision.playerID
            },
            color = Color.Transparent,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag("runner-card-${decision.origin}")
        ) {
            ProductRunnerCardBody(
                decision = decision,
                expanded = expanded,
                name = label
            )
        }

        // Returning from the Column lambda here skips every section below it.
        if (!expanded) return@Column
        // A linkedMapOf keeps insertion order, so the grid lists the choices in the order they are
        // added.
        val options = linkedMapOf<String, String>()
        // Origin 1 yields keys 0, 2, 3, 4, -1. Origin 0 omits 0 because coerceAtLeast(1) starts
        // the range at 1. Origin 3 makes 4..3 an empty range, leaving only 0, 4 and -1.
        if (decision.origin > 0) options["0"] = "留垒"
        ((decision.origin + 1).coerceAtLeast(1)..3).forEach { base ->
            options[base.toString()] = "$base 垒"
        }
        // Key 4 is scoring and -1 is out; both are offered from every origin.
        options["4"] = "得分"
        options["-1"] = "出局"

        // The grid's keys are stringified destinations, so the choose callback parses them back to
        // Int. It keeps the current destination if a key is not numeric.
        ProductOptionGrid(
            label = "最终位置-${decision.origin}",
            values = options,
            selected = decision.destination.toString(),
            choose = { destination ->
                val selectedValue = destination.toIntOrNull() ?: decision.destination
                onDecisionChange(
                    decision.copy(
                        destination = selectedValue,
                    )
                )
            }
        )

        // A runner whose destination is 0 gets no cause menu.
        if (!showCause || decision.destination == 0) return@Column
        ProductRunnerCauseMenu(decision) { cause ->
            onDecisionChange(decision.copy(cause = cause))
        }

        // Only these four cause values open the extra-route controls.
        if (decision.cause !in listOf("relay", "error", "tag", "appeal")) return@Column
        // Tapping again clears the selection. Because the state holds a single ID, selecting this
        // runner replaces any other ID stored there.
        TextButton(
            onClick = {
                selectedExtraRunner.value =
                    if (selectedExtraRunner.value == decision.playerID) null else decision.playerID
            },
            modifier = Modifier.testTag("runner-extra-route-${decision.origin}"),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
        ) {
            // An empty route joins to a blank string, so ifBlank shows the placeholder instead.
            Text(
                "追加跑垒路线：${decision.route.joinToString("-").ifBlank { "未设置" }}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp
            )
        }
        if (selectedExtraRunner.value != decision.playerID) return@Column
        // Reuse is offered only when a source Fielding exists and its route is non-empty.
        reuse?.takeIf { it.route.isNotEmpty() }?.let { source ->
            ProductAuxiliaryAction(
                label = "沿用本球路线：${source.route.joinToString("-")}",
                tag = "runner-reuse-route-${decision.origin}"
            ) {
                // This copies the source route and clears any separately edited fielding. It then
                // closes the editor.
                onDecisionChange(decision.copy(route = source.route, fielding = null))
                selectedExtraRunner.value = null
            }
        }
        // A missing fielding is shown as a fresh Fielding with an empty status, but nothing is
        // stored until the editor calls change.
        val extraFielding = decision.fielding ?: Fielding(status = "")
        // The transform is applied to the decision's current fielding, or to a fresh empty one,
        // and the result is written back through onDecisionChange.
        ProductFieldingEditor(
            game = game,
            fielding = extraFielding,
            defaultErrorMode = decision.cause == "error",
            change = { transform ->
                onDecisionChange(decision.copy(fielding = transform(decision.fielding ?: Fielding(status = ""))))
            }
        )
        Text(
            text = "本次跑垒处理独立保存，不改变原本的安打结果。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
        // Finishing only clears the selection and leaves the decision as already edited.
        TextButton(
            onClick = { selectedExtraRunner.value = null },
            modifier = Modifier.testTag("runner-finish-route-${decision.origin}")
        ) { Text("完成跑垒路线") }
    }
}
