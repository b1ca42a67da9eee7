/*
 * Shows one player's batting performance and plots each ball they put in play over a drawn
 * baseball field. The player, the range (this game or the whole year) and the selected contact
 * live in rememberSaveable state, and Performances.calculate turns them into a stat line and a
 * contact list. ContactPlot draws those contacts and hit-tests taps against them. Both paths build
 * BaseballFieldGeometry in dp and multiply by density, so dots and tap targets line up. The help
 * and legend dialogs sit outside FormPage and are driven by two plain remember flags.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.BaseballFieldGeometry
import cc.soldera.core.Contact
import cc.soldera.core.FieldPoint
import cc.soldera.core.Game
import cc.soldera.core.Outcome
import cc.soldera.core.Performances
import java.util.Locale
import kotlin.math.hypot

@Composable fun PerformanceSheet(game: Game, games: List<Game>, close: () -> Unit) {
    // Starts on the current batter. The lookup below uses first, so this id must belong to a home
    // or away player.
    var playerId by rememberSaveable { mutableStateOf(game.batter.id) }
    var annual by rememberSaveable { mutableStateOf(false) }
    var selectedContactId by rememberSaveable { mutableStateOf("") }
    var showHelp by remember { mutableStateOf(false) }
    var showLegend by remember { mutableStateOf(false) }
    val player = (game.home.players + game.away.players).first { it.id == playerId }
    // Keyed on all four inputs, so the statistics are recalculated only when the game, the game
    // list, the player or the range changes.
    val performance = remember(game, games, playerId, annual) { Performances.calculate(game, games, playerId, annual) }
    FormPage("打击表现", false, true, "close-performance", "完成", close, close) {
        // Switching player clears the selected contact, because it belongs to the old player's
        // list.
        PlayerChoice("球员", game.battingTeam.players, playerId) { playerId = it; selectedContactId = "" }
        Text("#${player.number} ${player.name}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Practice sessions, and games without a year, offer only the single-game range; otherwise
        // the annual option is added.
        val range = when {
            game.practice -> mapOf("game" to "本次练习")
            Performances.year(game) == null -> mapOf("game" to "本场")
            else -> mapOf("game" to "本场", "annual" to "${Performances.year(game) ?: "当前"} 年")
        }
        // Changing range also clears the selection, since the contact list is rebuilt.
        Choices("统计范围", range, if (annual) "annual" else "game") { annual = it == "annual"; selectedContactId = "" }
        val line = performance.line
        val formatter = Locale.ROOT
        // With no at-bats a dash is shown instead of an average. Locale.ROOT keeps the decimal
        // point fixed on any device, so an average of 0.33333 prints as "0.333".
        val rate = if (line.atBats == 0) "—" else String.format(formatter, "%.3f", line.average)
        val stats = listOf("打席" to "${line.plateAppearances}", "安打／打数" to "${line.hits} / ${line.atBats}", "打击率" to rate)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
            stats.forEach { (label, value) -> Column { Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(label, fontSize = 12.sp) } }
        }
        Text("${game.rules.mode.title} · ${performance.gameCount} 场 · 仅统计已完成打席", fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("击球图", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = { showHelp = true }) { Text("怎么看？") }
            TextButton(onClick = { showLegend = true }, content = PerformanceSheetLabels.legendLabel)
        }
        ContactPlot(performance.contacts) { selectedContactId = it.id }
        Text("● 安打    ● 出局    ● 其他", fontSize = 12.sp)
        Text("有去向 ${performance.contacts.size} 球 · 缺少去向 ${performance.missingLocations} 球", modifier = Modifier.testTag("contact-coverage"))
        if (performance.incompleteGames > 0) Text("${performance.incompleteGames} 场待复核", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        // The detail card appears only while the selected id is still present in the current
        // contact list.
        performance.contacts.firstOrNull { it.id == selectedContactId }?.let { contact ->
            CardBlock { Text(contact.detail, modifier = Modifier.testTag("selected-contact")) }
        }
        if (performance.contacts.isEmpty()) Text("暂无有位置的击球记录")
        // Each plotted contact is also listed as a text button, so it can be selected without
        // tapping the canvas.
        performance.contacts.forEach { contact ->
            TextButton(onClick = { selectedContactId = contact.id }) { Text(contact.detail, fontSize = 12.sp) }
        }
    }
    // Both dialogs are closed by either the confirm button or a dismiss request, which reset their
    // flags.
    if (showLegend) AlertDialog(onDismissRequest = { showLegend = false }, confirmButton = { TextButton(onClick = { showLegend = false }, content = PerformanceSheetLabels.doneLabel) }, title = PerformanceSheetLabels.legendTitle, text = PerformanceSheetLabels.legendText)
    if (showHelp) AlertDialog(onDismissRequest = { showHelp = false }, confirmButton = { TextButton(onClick = { showHelp = false }) { Text("知道了") } }, title = { Text("击球图怎么看") }, text = { Text("圆点越靠近本垒，代表滚地、界内飞球或短距离击球；圆点越靠近外野，代表高飞或长打。不同位置代表球飞去的左右方向。外圈圆点是大概区域，实心圆点是准确落点。触屏打点不会选择轨迹，不能直接代表球的真实飞行弧线。") })
}
@Composable private fun ContactPlot(contacts: List<Contact>, onSelect: (Contact) -> Unit) {
    val base = MaterialTheme.colorScheme.primary
    // pointerInput is keyed on Unit, so its gesture block is not restarted on recomposition.
    // Reading through this state lets taps see the latest contacts.
    val currentContacts by rememberUpdatedState(contacts)
    Canvas(Modifier.fillMaxWidth().height(235.dp).clip(RoundedCornerShape(16.dp))
        .testTag("contact-plot")
        .pointerInput(Unit) {
        // A tap selects the nearest plotted contact, if it lies within 36dp.
        detectTapGestures { tap ->
            val points = currentContacts.mapNotNull { contact -> val observation = contact.observation; (if (observation.precision == "point") observation.x?.let { x -> observation.y?.let { y -> x to y } } else Performances.regionPoint(observation.region))?.let { point -> contact to BaseballFieldGeometry(size.width / density.toDouble(), size.height / density.toDouble()).contactPoint(FieldPoint(point.first, point.second)) } }
            // Picks the nearest contact by converting each dp position back to pixels before
            // measuring the distance to the tap.
            val match = points.minByOrNull { (_, point) -> hypot(tap.x - point.x * density, tap.y - point.y * density) }
            // The nearest contact counts only if it is closer than 36dp. A tap 40dp from every dot
            // selects nothing.
            match?.takeIf { hypot(tap.x - it.second.x * density, tap.y - it.second.y * density) < 36.dp.toPx() }?.first?.let(onSelect)
        }
    }) {
        // The field is laid out in dp units; drawn offsets are scaled back to pixels by density.
        val geometry = BaseballFieldGeometry((size.width / density).toDouble(), (size.height / density).toDouble())
        drawBaseballField(geometry)
        contacts.forEach { contact ->
            val observation = contact.observation
            val point = if (observation.precision == "point") observation.x?.let { x -> observation.y?.let { y -> x to y } } else Performances.regionPoint(observation.region)
            if (point != null) {
                // Hits use the theme's primary colour, the listed out and sacrifice outcomes use
                // red, and everything else, including a null outcome, uses orange.
                val ball = when { contact.outcome?.isHit == true -> base; contact.outcome in listOf(Outcome.groundOut, Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.infieldFly, Outcome.doublePlay, Outcome.triplePlay, Outcome.pendingOut, Outcome.sacrificeBunt, Outcome.sacrificeFly) -> Color(0xFFC7463D); else -> Color(0xFFA35513) }
                val path = contactOffset(geometry, point.first.toFloat(), point.second.toFloat())
                val homeOut = Offset(geometry.home.x.toFloat() * density, geometry.home.y.toFloat() * density)
                val trajectoryStyle = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
                // A wider translucent white dashed line sits under the coloured one so the
                // trajectory stays visible against the field.
                drawLine(color = Color.White.copy(alpha = 0.65f), start = homeOut, end = path, strokeWidth = 2.8.dp.toPx(), pathEffect = trajectoryStyle)
                drawLine(color = ball.copy(alpha = 0.9f), start = homeOut, end = path, strokeWidth = 1.3.dp.toPx(), pathEffect = trajectoryStyle)
                // Region estimates get a larger 18dp ring with a dashed outline; exact points get
                // an 11.5dp solid ring.
                val radius = if (observation.precision == "region") 18.dp.toPx() else 11.5.dp.toPx()
                drawCircle(Color.White.copy(alpha = 0.95f), radius, path)
                drawCircle(ball, radius, path, style = Stroke(2.dp.toPx(), pathEffect = if (observation.precision == "region") PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())) else null))
            }
        }
    }
}
/**
 * Maps field coordinates through the geometry's contactPoint into dp, then multiplies by density
 * to get canvas pixels.
 */
private fun DrawScope.contactOffset(geometry: BaseballFieldGeometry, x: Float, y: Float): Offset {
    val pixel = geometry.contactPoint(FieldPoint(x.toDouble(), y.toDouble()))
    return Offset(pixel.x.toFloat() * density, pixel.y.toFloat() * density)
}
