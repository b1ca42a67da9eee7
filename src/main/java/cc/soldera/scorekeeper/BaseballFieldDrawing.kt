/*
 * Paints a top-down baseball field onto a Compose canvas from a BaseballFieldGeometry. Every
 * geometry point is multiplied by one scale factor, taken from the canvas width, which turns
 * geometry units into pixels. Later shapes are drawn over earlier ones, so the fixed order is what
 * builds the picture: background, fair territory, foul lines, infield, grass, baselines, mound,
 * bases and home plate. The occupied list decides which bases are drawn larger and in amber.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import cc.soldera.core.BaseballFieldGeometry
import cc.soldera.core.FieldPoint

/**
 * Opaque ARGB colors, used as the default grass and dirt tones.
 */
val FieldGreen = Color(0xFF2E765A)
val FieldDirt = Color(0xFFD7B785)

/**
 * The occupied entries apply to first, second and third base in that order. Entries that are
 * missing count as empty.
 */
fun DrawScope.drawBaseballField(
    geometry: BaseballFieldGeometry,
    field: Color = FieldGreen,
    dirt: Color = FieldDirt,
    occupied: List<Boolean> = listOf(false, false, false)
) {
    // Pixels per geometry unit, derived from the canvas width.
    val scale = (size.width / geometry.width).toFloat()
    // Uses the same width-derived factor for both axes, so the field keeps its proportions.
    // Geometry (0,0) lands at the canvas top-left.
    fun point(item: FieldPoint): Offset = Offset(
        item.x.toFloat() * scale,
        item.y.toFloat() * scale
    )

    val home = point(geometry.home)
    val center = point(geometry.center)
    val radius = geometry.outfieldRadius.toFloat() * scale

    // Tints the whole canvas with translucent grass. The fair-territory wedge below is painted
    // fully opaque on top of it.
    drawRect(field.copy(alpha = 0.86f))
    val fairPath = Path().apply {
        moveTo(home.x, home.y)
        // With Compose's y axis pointing down, the arc runs clockwise from 225° to 315°. That
        // gives a quarter-circle that opens upward from home, and close() joins it back to home.
        arcTo(
            rect = Rect(
                home.x - radius,
                home.y - radius,
                home.x + radius,
                home.y + radius
            ),
            startAngleDegrees = 225f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )
        close()
    }
    drawPath(fairPath, field)
    // Edges the wedge with a dirt stroke 8 geometry units wide.
    drawPath(fairPath, dirt.copy(alpha = 0.90f), style = Stroke(width = 8f * scale))
    listOf(geometry.leftFence, geometry.rightFence).forEach { fence ->
        drawLine(
            color = Color.White.copy(alpha = 0.82f),
            start = home,
            end = point(fence),
            strokeWidth = 1.5f * scale,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * scale, 3f * scale))
        )
    }

    val base = geometry.baseHalfDiagonal.toFloat() * scale
    // The dirt diamond reaches 1.25 times the base half-diagonal, so it extends past the bases.
    val infieldPath = Path().apply {
        moveTo(center.x, center.y + base * 1.25f)
        lineTo(center.x + base * 1.25f, center.y)
        lineTo(center.x, center.y - base * 1.25f)
        lineTo(center.x - base * 1.25f, center.y)
        close()
    }
    drawPath(infieldPath, dirt)
    // Grass diamond at 0.58 times the half-diagonal. It is drawn after the dirt so that it covers
    // the middle of the dirt.
    drawPath(
        Path().apply {
            moveTo(center.x, center.y + base * 0.58f)
            lineTo(center.x + base * 0.58f, center.y)
            lineTo(center.x, center.y - base * 0.58f)
            lineTo(center.x - base * 0.58f, center.y)
            close()
        },
        field.copy(alpha = 0.92f)
    )
    // White baselines through the four base points, at exactly one half-diagonal from the center.
    drawPath(
        Path().apply {
            moveTo(center.x, center.y + base); lineTo(center.x + base, center.y)
            lineTo(center.x, center.y - base); lineTo(center.x - base, center.y); close()
        },
        Color.White.copy(alpha = 0.72f),
        style = Stroke(2f * scale)
    )
    // Mound oval 34 by 20 units, centered on the field center, with a small white rubber drawn
    // over it.
    drawOval(dirt, topLeft = center - Offset(17f * scale, 10f * scale), size = Size(34f * scale, 20f * scale))
    drawRoundRect(
        Color.White.copy(alpha = 0.9f),
        topLeft = center - Offset(7f * scale, 1.5f * scale),
        size = Size(14f * scale, 3f * scale),
        cornerRadius = CornerRadius(1.5f * scale)
    )

    listOf(geometry.first, geometry.second, geometry.third).forEachIndexed { index, item ->
        val center = point(item)
        // An occupied base has a half-size of 13 units instead of 8. At a scale of 2 that is 26 px
        // against 16 px.
        val size = if (occupied.getOrElse(index) { false }) 13f * scale else 8f * scale
        drawPath(
            Path().apply {
                moveTo(center.x, center.y + size); lineTo(center.x + size, center.y)
                lineTo(center.x, center.y - size); lineTo(center.x - size, center.y); close()
            },
            if (occupied.getOrElse(index) { false }) Color(0xFFFABD29) else Color.White
        )
    }

    val plate = 9f * scale
    // A pentagon whose square edge sits above home and whose point lies plate units below it.
    drawPath(
        Path().apply {
            moveTo(home.x - plate, home.y - plate)
            lineTo(home.x + plate, home.y - plate)
            lineTo(home.x + plate, home.y)
            lineTo(home.x, home.y + plate)
            lineTo(home.x - plate, home.y)
            close()
        },
        Color.White
    )
}
