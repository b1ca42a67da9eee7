/*
 * Builds five 24×24 navigation icons as Compose ImageVectors purely from path commands. Each icon
 * is a val on a singleton object, so each vector is built once, the first time the object is used,
 * and then reused. Viewport and default size are both 24, so one path unit is one dp at default
 * size. Every path is painted black: four icons are filled, and the first is only stroked.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

object NavigationSymbols {
    /**
     * Has a stroke and no fill, so both nested outlines show as 1.8-unit lines with rounded
     * corners.
     */
    val diamond: ImageVector = ImageVector.Builder(
        name = "比赛",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Outer square rotated 45°, with corners touching the viewport at 2 and 22 on each
            // axis; the next subpath is the same shape shrunk to span 7..17.
            moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close()
            moveTo(12f, 7f); lineTo(17f, 12f); lineTo(12f, 17f); lineTo(7f, 12f); close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineJoin = StrokeJoin.Round
    ).build()

    val roster: ImageVector = ImageVector.Builder(
        name = "球队",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Central head is a radius 3 circle around (12, 6) made of four cubic quarter arcs,
            // with control points about 0.55 of the radius out.
            moveTo(15f, 6f); curveTo(15f, 7.66f, 13.66f, 9f, 12f, 9f); curveTo(10.34f, 9f, 9f, 7.66f, 9f, 6f); curveTo(9f, 4.34f, 10.34f, 3f, 12f, 3f); curveTo(13.66f, 3f, 15f, 4.34f, 15f, 6f); close()
            // Side heads are radius 2.5 circles around (4.5, 8) and (19.5, 8), mirrored about x =
            // 12.
            moveTo(7f, 8f); curveTo(7f, 9.38f, 5.88f, 10.5f, 4.5f, 10.5f); curveTo(3.12f, 10.5f, 2f, 9.38f, 2f, 8f); curveTo(2f, 6.62f, 3.12f, 5.5f, 4.5f, 5.5f); curveTo(5.88f, 5.5f, 7f, 6.62f, 7f, 8f); close()
            moveTo(22f, 8f); curveTo(22f, 9.38f, 20.88f, 10.5f, 19.5f, 10.5f); curveTo(18.12f, 10.5f, 17f, 9.38f, 17f, 8f); curveTo(17f, 6.62f, 18.12f, 5.5f, 19.5f, 5.5f); curveTo(20.88f, 5.5f, 22f, 6.62f, 22f, 8f); close()
            moveTo(6.5f, 20f); lineTo(6.5f, 17f); curveTo(6.5f, 13.67f, 8.63f, 11f, 12f, 11f); curveTo(15.37f, 11f, 17.5f, 13.67f, 17.5f, 17f); lineTo(17.5f, 20f); close()
            // Under the default non-zero fill, the places where the side bodies overlap the
            // central one (x 6.5..6.7 and 17.3..17.5) still fill solid.
            moveTo(0.5f, 19f); lineTo(0.5f, 16.5f); curveTo(0.5f, 13.85f, 2f, 12f, 4.5f, 12f); curveTo(5.4f, 12f, 6.1f, 12.2f, 6.7f, 12.55f); curveTo(5.5f, 13.85f, 5f, 15.35f, 5f, 17f); lineTo(5f, 19f); close()
            moveTo(19f, 19f); lineTo(19f, 17f); curveTo(19f, 15.35f, 18.5f, 13.85f, 17.3f, 12.55f); curveTo(17.9f, 12.2f, 18.6f, 12f, 19.5f, 12f); curveTo(22f, 12f, 23.5f, 13.85f, 23.5f, 16.5f); lineTo(23.5f, 19f); close()
        }.nodes,
        fill = SolidColor(Color.Black)
    ).build()

    val lineupManage: ImageVector = ImageVector.Builder(
        name = "管理阵容",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(11f, 6f); curveTo(11f, 7.66f, 9.66f, 9f, 8f, 9f); curveTo(6.34f, 9f, 5f, 7.66f, 5f, 6f); curveTo(5f, 4.34f, 6.34f, 3f, 8f, 3f); curveTo(9.66f, 3f, 11f, 4.34f, 11f, 6f); close()
            moveTo(19f, 7f); curveTo(19f, 8.38f, 17.88f, 9.5f, 16.5f, 9.5f); curveTo(15.12f, 9.5f, 14f, 8.38f, 14f, 7f); curveTo(14f, 5.62f, 15.12f, 4.5f, 16.5f, 4.5f); curveTo(17.88f, 4.5f, 19f, 5.62f, 19f, 7f); close()
            moveTo(2f, 20f); lineTo(2f, 17f); curveTo(2f, 13.5f, 4.3f, 11f, 8f, 11f); curveTo(10.1f, 11f, 11.8f, 11.8f, 13f, 13.3f); lineTo(13f, 20f); close()
            // Draws only a thin wedge for the second figure's shoulders, which keeps the lower
            // right clear for the gear.
            moveTo(13f, 11.7f); curveTo(16f, 10.3f, 20.3f, 11f, 21.7f, 13.2f); lineTo(14.5f, 13.2f); close()
        }.nodes,
        fill = SolidColor(Color.Black)
    ).addPath(
        pathData = PathBuilder().apply {
            // Gear outline: 32 points, two of every four on the outer radius (teeth)
            for (step in 0 until 32) {
                // Steps are π/16 apart, so 32 vertices make one full turn; because viewport y
                // grows downward, a rising angle moves clockwise on screen.
                val angle = Math.PI * step / 16.0
                // A step % 4 of 1 or 2 takes the outer radius, so every four steps give one
                // flat-topped tooth, eight in all. Step 0 gives (22.2, 18.5); step 1 moves out to
                // about (22.91, 19.38).
                val radius = if (step % 4 == 1 || step % 4 == 2) 4.5 else 3.7
                val x = (18.5 + cos(angle) * radius).toFloat()
                val y = (18.5 + sin(angle) * radius).toFloat()
                if (step == 0) moveTo(x, y) else lineTo(x, y)
            }
            // Joins step 31 back to step 0, and both of these lie on the inner radius.
            close()
            // Radius 1.6 circle at the gear's centre; this path uses EvenOdd, so the circle
            // becomes a hole.
            moveTo(20.1f, 18.5f); curveTo(20.1f, 19.38f, 19.38f, 20.1f, 18.5f, 20.1f); curveTo(17.62f, 20.1f, 16.9f, 19.38f, 16.9f, 18.5f); curveTo(16.9f, 17.62f, 17.62f, 16.9f, 18.5f, 16.9f); curveTo(19.38f, 16.9f, 20.1f, 17.62f, 20.1f, 18.5f); close()
        }.nodes,
        fill = SolidColor(Color.Black),
        pathFillType = PathFillType.EvenOdd
    ).build()

    val profile: ImageVector = ImageVector.Builder(
        name = "我的",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Disc of radius 10; under EvenOdd the head and shoulder subpaths inside it are cut
            // out and show the background.
            moveTo(22f, 12f); curveTo(22f, 17.52f, 17.52f, 22f, 12f, 22f); curveTo(6.48f, 22f, 2f, 17.52f, 2f, 12f); curveTo(2f, 6.48f, 6.48f, 2f, 12f, 2f); curveTo(17.52f, 2f, 22f, 6.48f, 22f, 12f); close()
            moveTo(15.2f, 8.6f); curveTo(15.2f, 10.37f, 13.77f, 11.8f, 12f, 11.8f); curveTo(10.23f, 11.8f, 8.8f, 10.37f, 8.8f, 8.6f); curveTo(8.8f, 6.83f, 10.23f, 5.4f, 12f, 5.4f); curveTo(13.77f, 5.4f, 15.2f, 6.83f, 15.2f, 8.6f); close()
            moveTo(6.3f, 18.1f); curveTo(6.7f, 15.15f, 9f, 13.5f, 12f, 13.5f); curveTo(15f, 13.5f, 17.3f, 15.15f, 17.7f, 18.1f); curveTo(14.3f, 20.5f, 9.7f, 20.5f, 6.3f, 18.1f); close()
        }.nodes,
        fill = SolidColor(Color.Black),
        pathFillType = PathFillType.EvenOdd
    ).build()

    val statistics: ImageVector = ImageVector.Builder(
        name = "统计",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Three bars, each 4 wide, on a shared baseline at y = 22, with heights 8, 14 and 20.
            moveTo(3f, 14f); lineTo(7f, 14f); lineTo(7f, 22f); lineTo(3f, 22f); close()
            moveTo(10f, 8f); lineTo(14f, 8f); lineTo(14f, 22f); lineTo(10f, 22f); close()
            moveTo(17f, 2f); lineTo(21f, 2f); lineTo(21f, 22f); lineTo(17f, 22f); close()
        }.nodes,
        fill = SolidColor(Color.Black)
    ).build()
}
