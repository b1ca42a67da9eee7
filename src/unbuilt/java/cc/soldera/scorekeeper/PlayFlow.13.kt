/*
 * Renders a game's runner-event buttons as titled groups, keeping in each group only the codes
 * that have a label and laying them out in one or three columns by available width. Every button
 * passes the same game, its own code and the shared runnerState and eventState to
 * onRunnerEventClick. The disabled flag turns off every button at once.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Game

// Lays out the runner event groups inside a width-constrained box, choosing one or three columns.
@Composable
private fun BoxWithConstraintsScope.RunnerEventGroups(
    eventGroups: List<Pair<String, List<String>>>,
    eventLabels: Map<String, String>,
    runnerState: MutableState<BoxScore>,
    game: Game,
    eventState: MutableState<Int>,
    disabled: Boolean,
) {
    // At 520.dp or wider the layout uses three columns; at 400.dp, for example, it falls back to
    // one.
    val columnCount = if (maxWidth >= 520.dp) 3 else 1
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        eventGroups.forEach { (groupName, codes) ->
            val actions = codes.filter { it in eventLabels }
            // A group with no labeled codes draws nothing, not even its header.
            if (actions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        groupName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // With three columns, five actions become rows of 3 and 2. With one column,
                    // each action gets its own row.
                    actions.chunked(columnCount).forEach { rowActions ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowActions.forEach { code ->
                                val onClick = { onRunnerEventClick(game, code, runnerState, eventState) }
                                // Giving every cell, and every padding spacer, the same weight
                                // splits the row width equally among them.
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The narrow layout uses ProductActionRow. The wide layout
                                    // draws a bordered Surface. Both carry the same
                                    // "runner-event-code" test tag, so tests can find a button by
                                    // its code in either layout.
                                    if (columnCount == 1) {
                                        ProductActionRow(
                                            label = eventLabels.getValue(code),
                                            tag = "runner-event-$code",
                                            enabled = !disabled,
                                            onClick = onClick,
                                        )
                                    } else {
                                        // The 48.dp minimum height keeps the tiles in a row
                                        // aligned even when a label is short.
                                        Surface(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 48.dp)
                                                .testTag("runner-event-$code"),
                                            enabled = !disabled,
                                            onClick = onClick,
                                            shape = RoundedCornerShape(12.dp),
                                            color = MaterialTheme.colorScheme.surface,
                                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                        ) {
                                            RunnerEventContent(eventLabels, code)
                                        }
                                    }
                                }
                            }
                            // Pad the last row so every cell keeps the same width
                            repeat(columnCount - rowActions.size) {
                                // With one column this adds nothing. With three columns and a last
                                // row of 2 actions, it adds one spacer.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
