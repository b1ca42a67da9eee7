/*
 * Shows a tinted card confirming a recorded destination value. ProductArrivalSummary picks one
 * color, fills the card with it at 10% alpha, and passes the same color to ProductArrivalIcon,
 * which sits beside a bold title and a smaller prompt line.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProductArrivalSummary(destination: Int) {
    // Only -1 switches to ProductRed. The same color is handed to the icon, so the icon and the
    // 10% alpha background always share one hue.
    val color = if (destination == -1) ProductRed else MaterialTheme.colorScheme.primary
    Surface(
        color = color.copy(alpha = 0.10f),
        shape = RoundedCornerShape(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProductArrivalIcon(destination, color)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The title puts a fixed "recorded:" prefix before whatever productArrivalTitle
                // returns; the grey line below asks the user to pick the closest option.
                Text("已记录：${productArrivalTitle(destination)}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("再选最接近现场的一项", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun ProductArrivalIcon(destination: Int, color: Color) {
    // Value 4 draws a Home icon. Value -1 draws an empty filled circle. Any other value, for
    // example 2, draws a filled circle with "2" centered in it.
    when (destination) {
        // The content description is null, so accessibility services get no label for this icon.
        4 -> Icon(Icons.Default.Home, null, modifier = Modifier.size(29.dp), tint = color)
        -1 -> Surface(modifier = Modifier.size(29.dp), shape = CircleShape, color = color, contentColor = Color.White) {}
        else -> Surface(modifier = Modifier.size(29.dp), shape = CircleShape, color = color, contentColor = Color.White) {
            Box(contentAlignment = Alignment.Center) {
                // The text has no explicit color, so it takes the Surface's white contentColor.
                Text(destination.toString(), fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
        }
    }
}
