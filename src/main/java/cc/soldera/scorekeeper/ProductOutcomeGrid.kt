/*
 * Lays out a list of outcomes as a two-column grid of outlined buttons, asking
 * productOutcomeUnavailable about each outcome against the current game. A non-null answer both
 * disables that button and appears as a small note under it, while a click on an enabled button
 * passes the outcome to onOutcome. Hits are drawn in the primary color and semibold, and other
 * outcomes use the onSurface color.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Game
import cc.soldera.core.Outcome

/** Grid of outcome buttons, two per row, each with an optional unavailable note below it. */
@Composable
internal fun ProductOutcomeGrid(
    game: Game,
    outcomes: List<Outcome>,
    testTagPrefix: String,
    onOutcome: (Outcome) -> Unit,
) {
    // Rows are 10dp apart, and an empty outcome list yields an empty column with no rows.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) splits the list in order, so five outcomes give rows of two, two and one, and
        // only the last chunk can hold a single outcome.
        outcomes.chunked(2).forEach { pair ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { outcome ->
                    val unavailable = productOutcomeUnavailable(game, outcome)
                    val tint = if (outcome.isHit) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                    // Weight 1 on each cell splits the row evenly after the 10dp gap; a note makes
                    // its cell taller, and Top alignment keeps both buttons level.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The test tag joins the prefix and outcome name, so prefix "bat" with
                        // name "SINGLE" gives "bat-SINGLE"; the 49dp minimum height keeps short
                        // titles from shrinking the button.
                        OutlinedButton(
                            onClick = { onOutcome(outcome) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 49.dp)
                                .testTag("$testTagPrefix-${outcome.name}"),
                            enabled = unavailable == null,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                contentColor = tint,
                            ),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            contentPadding = PaddingValues(horizontal = 7.dp, vertical = 12.dp),
                        ) {
                            // Titles wrap to at most two lines, and any further text is clipped
                            // rather than ellipsized.
                            Text(
                                outcome.title,
                                fontWeight = if (outcome.isHit) FontWeight.SemiBold else FontWeight.Medium,
                                fontSize = 13.sp,
                                lineHeight = 14.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Clip,
                            )
                        }
                        // The note shows the same string that disabled the button, so every
                        // disabled button has its reason beneath it.
                        if (unavailable != null) {
                            Text(
                                unavailable,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                modifier = Modifier.testTag("outcome-unavailable-${outcome.name}"),
                            )
                        }
                    }
                }
                // Keeps a lone last button at half width.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
