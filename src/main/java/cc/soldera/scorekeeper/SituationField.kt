/*
 * Draws a 260 dp baseball field panel that works in one of three modes. In landing mode a tap
 * becomes a normalized contact coordinate that is passed to onPoint. In the other modes the panel
 * lays fielder chips over the field, and each chip passes its position number to onFielder. Layers
 * stack in order: the canvas with the field and throw-route arrows, then the chips, then the
 * contact marker from the observation, then a hint label at the bottom left. BaseballFieldGeometry
 * is built from the dp width and a height of 260 and converts between normalized coordinates,
 * fielder spots and dp points, which the canvases scale to pixels.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.BaseballFieldGeometry
import cc.soldera.core.FieldPoint
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.Observation
import cc.soldera.core.ScoringOptions
import kotlin.math.hypot

/**
 * fielding.route is an ordered list of position numbers and errorPosition is a single position
 * number. onFielder fires from the chips, which exist only outside landing mode.
 */
@Composable
fun SituationField(
    game: Game,
    observation: Observation? = null,
    fielding: Fielding = Fielding(status = "pending"),
    mode: SituationFieldMode = SituationFieldMode.landing,
    onPoint: ((Double, Double) -> Unit)? = null,
    onFielder: ((Int) -> Unit)? = null
) {
    // pointerInput is keyed on Unit, so its coroutine never restarts. Reading through this state
    // lets the running tap handler call the newest onPoint after recomposition instead of the
    // lambda captured first.
    val currentOnPoint = rememberUpdatedState(onPoint)
    // The tap modifier is attached only in landing mode with a non-null onPoint. If onPoint later
    // becomes null, recomposition drops the modifier entirely.
    val interactiveModifier = if (mode == SituationFieldMode.landing && onPoint != null) {
        Modifier
            .testTag("contact-field")
            .semantics { contentDescription = "在球场点选击球落点" }
            .pointerInput(Unit) {
            // The tap offset and the layout size arrive in pixels. Dividing both by density gives
            // dp, so this geometry matches the drawing geometry. For example, at density 2 a 720
            // px width yields a 360 dp geometry.
            detectTapGestures { offset ->
                val density = this.density.toDouble()
                val fieldGeometry = BaseballFieldGeometry(size.width / density, size.height / density)
                val coordinate = fieldGeometry.contactCoordinate(
                    FieldPoint(offset.x / density, offset.y / density)
                )
                currentOnPoint.value?.invoke(coordinate.x, coordinate.y)
            }
        }
    } else Modifier
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(260.dp)
            .clip(RoundedCornerShape(15.dp))
            .then(interactiveModifier)
    ) {
        // maxWidth.value is the width as a plain dp number. The height stays fixed at 260 to match
        // the height modifier above.
        val widthDp = maxWidth.value
        val geometry = BaseballFieldGeometry(widthDp.toDouble(), 260.0)
        Canvas(Modifier.fillMaxSize()) {
            drawBaseballField(geometry)
            // Arrows between consecutive fielders of the throwing route
            fielding.route.zipWithNext().forEach { (from, to) ->
                val source = geometry.fielder(from)
                val target = geometry.fielder(to)
                // scale turns geometry dp into canvas pixels. Because the canvas fills the width,
                // it equals the screen density.
                val scale = size.width / widthDp
                val start = Offset(source.x.toFloat() * scale, source.y.toFloat() * scale)
                val end = Offset(target.x.toFloat() * scale, target.y.toFloat() * scale)
                val dx = end.x - start.x
                val dy = end.y - start.y
                val length = hypot(dx, dy)
                // Segments under one pixel are skipped, for example when a route lists the same
                // position twice in a row. This also avoids dividing by a near-zero length.
                if (length > 1f) {
                    val ux = dx / length
                    val uy = dy / length
                    // Both ends are pulled in so the arrow stops short of the chips. The cap of a
                    // third of the length keeps short throws visible. For example, at density 2
                    // the inset would be 54 px, but a 120 px throw gets 40 px trimmed at each end,
                    // leaving a 40 px line.
                    val inset = minOf(27.dp.toPx(), length / 3f)
                    val lineEnd = Offset(end.x - ux * inset, end.y - uy * inset)
                    val lineStart = Offset(start.x + ux * inset, start.y + uy * inset)
                    val arrowColor = Color(0xFFFFE399)
                    drawLine(
                        color = arrowColor,
                        start = lineStart,
                        end = lineEnd,
                        strokeWidth = 2.5.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                    val head = 8.dp.toPx()
                    val wing = 4.dp.toPx()
                    // The head is two wings, each 8 dp back along the line and 4 dp to either side
                    // along the perpendicular (-uy, ux), meeting at lineEnd. It is stroked as an
                    // open V, not filled.
                    val arrow = Path().apply {
                        moveTo(
                            lineEnd.x - ux * head - uy * wing,
                            lineEnd.y - uy * head + ux * wing
                        )
                        lineTo(lineEnd.x, lineEnd.y)
                        lineTo(
                            lineEnd.x - ux * head + uy * wing,
                            lineEnd.y - uy * head - ux * wing
                        )
                    }
                    drawPath(
                        path = arrow,
                        color = arrowColor,
                        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
        }
        }
        if (mode != SituationFieldMode.landing) {
            // Chips are laid out in ascending position order. first throws if a playerId in
            // fieldingPositions is missing from the fielding team's roster.
            game.fieldingPositions.toSortedMap().forEach { (position, playerId) ->
                val player = game.fieldingTeam.players.first { it.id == playerId }
                // Error mode highlights only the error position. Route mode highlights every
                // position already in the route.
                val selected = if (mode == SituationFieldMode.error) fielding.errorPosition == position else fielding.route.contains(position)
                val point = geometry.fielder(position)
                // The 60×44 dp chip is centered on the fielder spot by subtracting half its size,
                // then clamped inside the panel: x to [0, width−60] and y to [0, 216], where 216
                // is 260−44. For example, a spot at x = 10 gives −20, which is clamped to 0. If
                // the panel is narrower than 60 dp, x is pinned to 0.
                Box(
                    Modifier
                        .offset(
                            x = (point.x - 30.0).coerceIn(0.0, (widthDp - 60f).coerceAtLeast(0f).toDouble()).dp,
                            y = (point.y - 22.0).coerceIn(0.0, 216.0).dp
                        )
                        .size(width = 60.dp, height = 44.dp)
                        .shadow(3.dp, RoundedCornerShape(12.dp))
                        .background(if (selected) Color(0xFFFFDB7D) else Color(0xFFFFFCF0), RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onFielder?.invoke(position) }
                        .testTag("fielding-$position")
                        .semantics {
                            this.selected = selected
                            // Position numbers are treated as 1-based indexes into
                            // ScoringOptions.positions.
                            contentDescription = "${if (mode == SituationFieldMode.error) "失误责任人" else "处理球"}，${ScoringOptions.positions[position - 1]}，${player.name}，${player.number}号"
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            player.name,
                            color = if (selected) Color(0xFF4D3B12) else Color(0xFF214235),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "#${player.number}",
                            color = if (selected) Color(0xFF4D3B12) else Color(0xFF214235),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 11.sp
                        )
                    }
                    // The error badge appears in both error and route modes, so a recorded error
                    // stays visible while the route is being built.
                    if (fielding.errorPosition == position) Text("E", modifier = Modifier.align(Alignment.TopEnd).padding(end = 3.dp), color = Color(0xFFC7463D), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The contact point is computed in every mode, so the marker is drawn over the chips as
        // well as in landing mode.
        val contact = observationPoint(observation)
        contact?.let { (x, y) ->
            Canvas(Modifier.fillMaxSize()) {
                val point = geometry.contactPoint(FieldPoint(x, y))
                val scale = size.width / widthDp
                val pixel = Offset(point.x.toFloat() * scale, point.y.toFloat() * scale)
                // Region precision draws a dashed, approximate ring. Point precision draws a solid
                // dot inside a white ring.
                if (observation?.precision == "region") {
                    drawCircle(Color(0xFFFFD14A).copy(alpha = 0.2f), radius = 19.dp.toPx(), center = pixel)
                    drawCircle(Color(0xFFFFD14A), radius = 16.dp.toPx(), center = pixel, style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)))
                } else {
                    drawCircle(Color(0xFFFFD14A).copy(alpha = 0.3f), radius = 14.5.dp.toPx(), center = pixel)
                    drawCircle(Color.White, radius = 8.5.dp.toPx(), center = pixel)
                    drawCircle(Color(0xFFFFD14A), radius = 6.dp.toPx(), center = pixel)
                }
            }
        }
        Text(
            when (mode) {
                // The region check comes before the null check. So a region observation with an
                // unrecognized region name still shows the region hint, even though no marker is
                // drawn.
                SituationFieldMode.landing -> when {
                    observation?.precision == "region" -> "大致区域 · 仅表示方向"
                    contact == null -> "点选落点"
                    else -> "已选落点 · 可重新点选"
                }
                SituationFieldMode.error -> "点选失误责任人"
                // The route hint switches once the first fielder has been added to the route.
                SituationFieldMode.route -> if (fielding.route.isEmpty()) "点第一位处理球的人" else "继续点传球对象"
            },
            Modifier
                .align(Alignment.BottomStart)
                .padding(9.dp)
                .background(Color(0xFFF9EFDA).copy(alpha = 0.92f), RoundedCornerShape(6.dp))
                .padding(6.dp),
            color = Color(0xFF684F2C),
            fontSize = 10.sp,
            lineHeight = 12.sp
        )
    }
}

// Normalized contact coordinates; a region maps to a fixed representative point.
private fun observationPoint(observation: Observation?): Pair<Double, Double>? = when {
    // With no observation there is no marker, and landing mode shows the prompt to pick a point.
    observation == null -> null
    // Point precision needs both x and y. If either is missing the result is null, which is
    // treated the same as having no contact.
    observation.precision == "point" -> if (observation.x == null || observation.y == null) null else observation.x to observation.y
    // Each region name maps to a fixed normalized point, with left and right mirrored around x =
    // 0.5 (.23/.77, .12/.88, .36/.64). An unknown region name or any other precision gives null.
    observation.precision == "region" -> when (observation.region) {
        "center" -> .5 to .2
        "left" -> .23 to .31
        "right" -> .77 to .31
        "foulRight" -> .88 to .70
        "foulLeft" -> .12 to .70
        "infieldMiddle" -> .50 to .51
        "infieldRight" -> .64 to .60
        "infieldLeft" -> .36 to .60
        else -> null
    }
    else -> null
}
