/*
 * Lays out a baseball field in a width-by-height drawing area. Home plate sits 48 units above the
 * bottom, the bases form a diamond whose half-diagonal scales with the area, and the fence points
 * lie on 45-degree lines at the outfield radius. Legacy unit-square coordinates are mapped to
 * display points and back through piecewise-linear breakpoints taken from the base positions.
 * fielder places each numbered position relative to these points.
 */
package cc.soldera.core

import kotlin.math.min
import kotlin.math.sqrt

class BaseballFieldGeometry(val width: Double, val height: Double) {
    init {
        require(width > 0 && height > 74)
    }

    val home = FieldPoint(width / 2, height - 48)
    /**
     * Same example: the inset is 16, so 184 × √2 × 1.3 ≈ 338.3, which is below 512 / 0.62 ≈ 825.8,
     * giving a radius of about 338.
     */
    val outfieldRadius = maxOf(1.0, min((width / 2 - min(24.0, maxOf(14.0, width * .04))) * sqrt(2.0) * 1.3, (home.y - 40) / .62))
    /**
     * Example with width 400 and height 600: home is (200, 552), and the half-diagonal is min(72,
     * 156, 239) = 72.
     */
    val baseHalfDiagonal = min(width * .18, min(maxOf(132.0, home.y - maxOf(34.0, height * .4)) / 2, maxOf(1.0, (home.y - 74) / 2)))
    val first = FieldPoint(home.x + baseHalfDiagonal, home.y - baseHalfDiagonal)
    val second = FieldPoint(home.x, home.y - baseHalfDiagonal * 2)
    val third = FieldPoint(home.x - baseHalfDiagonal, home.y - baseHalfDiagonal)
    val center = FieldPoint(home.x, home.y - baseHalfDiagonal)
    val leftFence = FieldPoint(home.x - outfieldRadius / sqrt(2.0), home.y - outfieldRadius / sqrt(2.0))
    val rightFence = FieldPoint(home.x + outfieldRadius / sqrt(2.0), home.y - outfieldRadius / sqrt(2.0))

    private val legacyX = listOf(0.0, .25, .5, .75, 1.0)
    private val legacyY = listOf(0.0, .36, .63, .9, 1.0)
    private val displayX = listOf(0.0, third.x, home.x, first.x, width)
    private val displayY = listOf(0.0, second.y, center.y, home.y, height)

    /**
     * With width 400 and half-diagonal 72, legacy x 0.6 falls between 0.5 and 0.75 and maps to 200
     * + 0.4 × 72 = 228.8.
     */
    fun contactPoint(legacy: FieldPoint) = FieldPoint(interpolate(legacy.x, legacyX, displayX), interpolate(legacy.y, legacyY, displayY))

    fun contactCoordinate(display: FieldPoint) = FieldPoint(interpolate(display.x, displayX, legacyX), interpolate(display.y, displayY, legacyY))

    /**
     * Only positions 1 to 10 are accepted; any other number throws.
     */
    fun fielder(position: Int): FieldPoint = when (position) {
        1 -> center
        2 -> FieldPoint(home.x, minOf(height - 18, home.y + 30))
        3 -> FieldPoint(minOf(width - 38, first.x + 66), first.y + 35)
        4 -> FieldPoint(center.x + maxOf(66.0, baseHalfDiagonal * 1.1), center.y - baseHalfDiagonal * .72)
        5 -> FieldPoint(maxOf(38.0, third.x - 66), third.y + 35)
        6 -> FieldPoint(center.x - maxOf(66.0, baseHalfDiagonal * 1.1), center.y - baseHalfDiagonal * .72)
        7 -> FieldPoint(width * .19, maxOf(51.0, home.y - outfieldRadius * .58))
        8 -> FieldPoint(width * .5, maxOf(29.0, home.y - outfieldRadius * .65))
        9 -> FieldPoint(width * .81, maxOf(51.0, home.y - outfieldRadius * .58))
        10 -> FieldPoint(width * .5, (maxOf(29.0, home.y - outfieldRadius * .65) + second.y) / 2)
        else -> throw IllegalArgumentException("守备位置无效")
    }

    // Piecewise-linear mapping between the source and target breakpoints.
    private fun interpolate(value: Double, source: List<Double>, target: List<Double>): Double {
        val clamped = value.coerceIn(source.first(), source.last())
        // Picks the first segment whose upper breakpoint reaches the clamped value, falling back
        // to the last segment.
        val index = source.dropLast(1).indices.firstOrNull { clamped <= source[it + 1] } ?: (source.size - 2)
        // The 1e-6 floor prevents division by zero on a zero-length segment.
        val ratio = (clamped - source[index]) / maxOf(1e-6, source[index + 1] - source[index])
        return target[index] + ratio * (target[index + 1] - target[index])
    }
}
