/*
 * Shows one player's batted-ball contacts for the given games as a Compose section: it builds a
 * PlayerContactSelection, then shows either an empty message or a field plot, a legend and a list
 * of record buttons. The plot's taps and the record buttons both write a contact id into the same
 * saveable state, and a matching id opens a detail dialog. That id is cleared whenever the games
 * or their revisions change. The plot draws contacts and hit-tests taps with the same steps: it
 * takes the recorded point or a region fallback, maps it through BaseballFieldGeometry in dp, then
 * scales it by density.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.BaseballFieldGeometry
import cc.soldera.core.FieldPoint
import cc.soldera.core.Game
import cc.soldera.core.MatchDates
import cc.soldera.core.Performances
import cc.soldera.core.PlayerContactProjection
import cc.soldera.core.PlayerContactRecord
import cc.soldera.core.PlayerContactSelection
import cc.soldera.core.ScoringOptions
import kotlin.math.hypot

@Composable
fun PlayerContactSummary(playerID: String, games: List<Game>) {
    // This is recomputed on every recomposition because no remember wraps it, so counts and
    // contacts always reflect the current games list.
    val selection = PlayerContactProjection.calculate(playerID, games)
    // Changes whenever the set of games or any of their revisions changes, which invalidates the selected contact.
    val scopeKey = games.map { "${it.id.length}:${it.id}:${it.revision}" }.sorted().joinToString("|")
    // Both saved values are keyed by playerID, so switching players resets them. The scope key
    // starts at the current key, so the first composition does not count as a change. The
    // id-length prefix and sorting make the key independent of game order.
    var selectionScopeKey by rememberSaveable(playerID) { mutableStateOf(scopeKey) }
    var selectedContactId by rememberSaveable(playerID) { mutableStateOf<String?>(null) }
    val scopeChanged = selectionScopeKey != scopeKey
    // While the scope differs, the dialog is hidden in this same pass, before SideEffect clears
    // the id. An id whose contact no longer exists also yields null, but the id stays stored.
    val selected = if (scopeChanged) null else selection.contacts.firstOrNull { it.id == selectedContactId }
    // SideEffect runs after composition commits. Writing state here triggers one more
    // recomposition, in which scopeChanged is false.
    SideEffect {
        if (scopeChanged) {
            selectedContactId = null
            selectionScopeKey = scopeKey
        }
    }
    Column(
        Modifier.fillMaxWidth().testTag("player-contact-summary"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("击球落点", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("当前筛选 ${selection.gameCount} 场", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        if (selection.contacts.isEmpty()) {
            Text("当前筛选没有已记录的击球落点", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // At 700dp and wider, the plot takes 57% of the width and the legend and records
                // take 43%, both capped at 300dp tall. Narrower layouts stack a 250dp plot above
                // the legend and a horizontally scrolling record row.
                if (maxWidth >= 700.dp) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        PlayerContactPlot(playerID, selection.contacts, Modifier.weight(0.57f).height(300.dp)) { selectedContactId = it }
                        Column(Modifier.weight(0.43f).heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            PlayerContactLegend(selection)
                            PlayerContactRecords(selection.contacts, wrap = true) { selectedContactId = it }
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PlayerContactPlot(playerID, selection.contacts, Modifier.fillMaxWidth().height(250.dp)) { selectedContactId = it }
                        PlayerContactLegend(selection)
                        PlayerContactRecords(selection.contacts, wrap = false) { selectedContactId = it }
                    }
                }
            }
        }
    }
    // The dialog exists only while selected is non-null. Dismissing it and pressing the close
    // button both clear the stored id, which removes it.
    selected?.let { contact ->
        AlertDialog(
            onDismissRequest = { selectedContactId = null },
            title = { Text(contact.result) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The date and score lines appear only when the contact's gameID matches a
                    // game in the current list; otherwise they are left out.
                    games.firstOrNull { it.id == contact.gameID }?.let { game ->
                        Text(MatchDates.label(game))
                        Text("${game.away.shortName} ${game.awayRuns} : ${game.homeRuns} ${game.home.shortName}")
                    }
                    Text("第${contact.inning}局${if (contact.isTop) "上" else "下"}")
                    // The fallback text is used when the observation, its type, or the ballTypes
                    // entry for that type is missing.
                    val type = contact.observation?.type?.let { ScoringOptions.ballTypes[it] } ?: "击球类型未记录"
                    Text(type)
                    Text(
                        when {
                            contact.point != null -> "位置：记录点位"
                            contact.region != null -> "位置：${ScoringOptions.regions[contact.region]}（区域范围，图上为近似示意）"
                            else -> "位置：未记录，不推测落点"
                        },
                    )
                    if (contact.originalText.isNotBlank()) Text(contact.originalText)
                }
            },
            confirmButton = { TextButton(onClick = { selectedContactId = null }, content = { Text("关闭") }, modifier = Modifier.testTag("player-contact-close")) },
        )
    }
}

@Composable
private fun PlayerContactPlot(
    playerID: String,
    contacts: List<PlayerContactRecord>,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    val contactColor = MaterialTheme.colorScheme.primary
    // Contacts without hasLocation are neither drawn nor hit-tested. The legend counts them as
    // unknown instead.
    val located = contacts.filter { it.hasLocation }
    // The pointerInput block is keyed only by playerID, so it is not restarted when contacts
    // change. Reading the list through rememberUpdatedState lets taps see the latest list anyway.
    val latestLocated by rememberUpdatedState(located)
    Canvas(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .testTag("player-contact-field")
            .pointerInput(playerID) {
                detectTapGestures { offset ->
                    val geometry = BaseballFieldGeometry(size.width.toDouble() / density, size.height.toDouble() / density)
                    var winner: Pair<PlayerContactRecord, Double>? = null
                    for (contact in latestLocated) {
                        // This resolves the same position the drawing uses: the recorded point,
                        // else the region point from Performances.regionPoint, else the contact is
                        // skipped.
                        val point = contact.point ?: Performances.regionPoint(contact.region)?.let { (x, y) -> FieldPoint(x, y) } ?: continue
                        val mapped = geometry.contactPoint(point) ?: continue
                        val distance = hypot(offset.x - mapped.x * density, offset.y - mapped.y * density)
                        // The strict less-than keeps the earlier contact when two contacts are
                        // equally distant.
                        if (winner == null || distance < winner!!.second) winner = contact to distance
                    }
                    // Only taps close enough to the nearest contact select it.
                    val threshold = 38.dp.toPx()
                    // The threshold is 38dp in pixels, so 76px at density 2. If the nearest
                    // contact is 80px away at that density, nothing is selected.
                    winner?.takeIf { it.second <= threshold }?.let { onSelect(it.first.id) }
                }
            },
    ) {
        // This geometry is built exactly as in the tap handler, so drawn markers sit where taps
        // are measured.
        val geometry = BaseballFieldGeometry(size.width.toDouble() / density, size.height.toDouble() / density)
        drawBaseballField(geometry)
        located.forEach { contact ->
            val point = contact.point ?: Performances.regionPoint(contact.region)?.let { (x, y) -> FieldPoint(x, y) } ?: return@forEach
            val mapped = geometry.contactPoint(point)
            val center = Offset((mapped.x * density).toFloat(), (mapped.y * density).toFloat())
            // These colors match the legend: primary for hits, red for outs, orange for any other
            // category.
            val color = when (contact.category) {
                "hit" -> contactColor
                "out" -> Color(0xFFC7463D)
                else -> Color(0xFFB96D20)
            }
            // A recorded point is drawn as a 4dp dot on a 6dp white ring. A region-only contact is
            // drawn as a translucent 44dp by 28.6dp oval with a dashed outline. Subtracting
            // (radius, radius × 0.65) from the center places the oval's top-left so that the oval
            // is centered on the region point.
            if (contact.point != null) {
                drawCircle(Color.White, 6.dp.toPx(), center)
                drawCircle(color, 4.dp.toPx(), center)
            } else {
                val radius = 22.dp.toPx()
                drawOval(color.copy(alpha = 0.22f), topLeft = center - Offset(radius, radius * 0.65f), size = Size(radius * 2, radius * 1.3f))
                drawOval(
                    color,
                    topLeft = center - Offset(radius, radius * 0.65f),
                    size = Size(radius * 2, radius * 1.3f),
                    style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx()))),
                )
            }
        }
    }
}

@Composable
private fun PlayerContactLegend(selection: PlayerContactSelection) {
    // The counts come straight from the selection. Contacts counted in unknownCount have no marker
    // on the plot.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text(
                "● 安打 ${selection.hitCount}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
            )
            Text("● 出局 ${selection.outCount}", color = Color(0xFFC7463D), fontSize = 12.sp)
            Text("● 其他 ${selection.otherCount}", color = Color(0xFFB96D20), fontSize = 12.sp)
        }
        Text(
            "实心点：记录位置 · 虚线范围：区域近似示意\n未记录位置 ${selection.unknownCount} 次，不绘制落点",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun PlayerContactRecords(contacts: List<PlayerContactRecord>, wrap: Boolean, onSelect: (String) -> Unit) {
    if (wrap) {
        // The grid is limited to 218dp tall and scrolls vertically beyond that.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 218.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Indices are paired into rows; for example, 5 contacts give [0,1], [2,3], [4]. The
            // Spacer fills the missing half so a lone last button keeps half width.
            contacts.indices.chunked(2).forEach { chunk ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    chunk.forEach { PlayerContactRecordButton(it, contacts[it], Modifier.weight(1f), onSelect) }
                    if (chunk.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Buttons keep their natural width, and the row scrolls horizontally.
            contacts.forEachIndexed { index, contact -> PlayerContactRecordButton(index, contact, Modifier, onSelect = onSelect) }
        }
    }
}

@Composable
private fun PlayerContactRecordButton(index: Int, contact: PlayerContactRecord, modifier: Modifier, onSelect: (String) -> Unit) {
    // The test tag uses the zero-based index, while the label shows index + 1.
    OutlinedButton(
        onClick = { onSelect(contact.id) },
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
        modifier = modifier.testTag("player-contact-record-$index"),
    ) {
        Text("${index + 1} · ${contact.result}", fontSize = 11.sp)
    }
}
