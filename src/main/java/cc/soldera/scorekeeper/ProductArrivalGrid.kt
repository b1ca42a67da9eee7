/*
 * Shows a tappable grid of arrival choices and passes the chosen integer back through onSelect.
 * The list is split into pairs, each pair becomes a full-width row of equally weighted tiles, and
 * each tile stacks an icon over a title. The tile's color, icon, title and test tag all come from
 * that one integer, so changing the list changes every part of a tile together.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid for picking a product arrival, laid out two tiles per row.
@Composable
internal fun ProductArrivalGrid(onSelect: (Int) -> Unit) {
    // Tile order follows this list. Only -1 is drawn in ProductRed, and each value also forms its
    // test tag, so -1 gives "arrival--1".
    val destinations = listOf(-1, 1, 2, 3, 4)
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // chunked(2) on the five values gives [-1, 1], [2, 3] and [4], so the last row holds a
        // single tile.
        destinations.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every tile has weight 1f, so the tiles in a row share its width equally after
                // the 10.dp gap. A tap passes the tile's raw value to onSelect, -1 included.
                row.forEach { destination ->
                    Surface(
                        onClick = { onSelect(destination) }, modifier = Modifier.weight(1f)
                            .heightIn(min = 92.dp).testTag("arrival-$destination"), shape = RoundedCornerShape(15.dp),
                        color = if (destination == -1) ProductRed.copy(alpha = 0.10f) else MaterialTheme.colorScheme.primary.copy(
                            alpha = 0.10f
                        ), contentColor = if (destination == -1) ProductRed else MaterialTheme.colorScheme.primary
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(9.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ProductArrivalIcon(
                                destination = destination, color = if (destination == -1) ProductRed
                                else MaterialTheme.colorScheme.primary
                            )
                            // The title comes from productArrivalTitle for the same value and
                            // takes its color from the Surface's contentColor.
                            Text(
                                productArrivalTitle(destination), fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                // Keep a lone last tile at half width.
                if (row.size == 1) {
                    // The spacer takes the second equal share of the row, so the tile for 4 stays
                    // as wide as the tiles above it instead of stretching across the whole row.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
