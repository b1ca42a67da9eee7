/*
 * Measures and places five children in fixed index order: header, summary, left panel, right panel
 * and task pane. Header and summary always stack at the top. The area below takes one of four
 * forms: a wide layout split around a horizontal fold, a wide side-by-side layout, a narrow
 * task-only layout, or a narrow vertical stack. Fold bounds are shifted by the origin state into
 * local coordinates. Only the narrow stack can report a height taller than the viewport.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lays out header, summary, the two work panels and the task pane, keeping panels clear of a separating fold.
 */
internal class WorkbenchMeasurePolicy(
    private val density: Density,
    private val wide: Boolean,
    private val fold: SeparatingFold?,
    private val inlineTask: Boolean,
    private val viewportHeight: Dp,
    private val origin: MutableState<Offset>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val width = constraints.maxWidth
        // Height comes from viewportHeight rather than the constraints, so the lower area is sized
        // to the viewport.
        val height = with(density) { viewportHeight.roundToPx() }
        val spacing = 12.dp.roundToPx()
        val contentStart = spacing
        val headerOutset = if (wide) 16.dp.roundToPx() else 7.dp.roundToPx()
        val contentWidth = (width - spacing * 2).coerceAtLeast(0)
        val headerPlaceable = measurables[0].measure(Constraints(maxWidth = contentWidth))
        val summaryPlaceable = measurables[1].measure(Constraints(maxWidth = contentWidth))
        // This is the y-coordinate where the lower area starts. For example, header 100, spacing
        // 12 and outset 16 with summary 80 give 12+100+16+80+16 = 224.
        val stackedBottom = headerPlaceable.height + spacing + headerOutset + summaryPlaceable.height + headerOutset
        val lowerHeight = (height - stackedBottom - spacing).coerceAtLeast(0)
        // Subtracting origin turns the fold bounds into this layout's coordinates, and reading
        // origin.value here makes a change remeasure.
        val separatingFold = fold?.bounds?.translate(-origin.value.x, -origin.value.y)
        // A vertical fold is honoured only inside the middle of the width. At width 1000, its left
        // edge must pass 240 and its right edge must stay under 760.
        val foldUsesHorizontalSpace = wide && fold != null && fold.vertical &&
            separatingFold != null && separatingFold.left > width * 0.24f && separatingFold.right < width * 0.76f
        // A horizontal fold is used only if at least 160dp remains both above it (below the
        // stacked header) and below it.
        val stackedFold = fold?.takeIf { !it.vertical }?.bounds
            ?.translate(-origin.value.x, -origin.value.y)
            ?.takeIf { it.top > stackedBottom + 160.dp.toPx() && it.bottom < height - 160.dp.toPx() }
        val leftStart = contentStart
        var rightStart = contentStart
        val leftAvailableHeight = stackedBottom
        var rightTop = stackedBottom
        val leftPlaceable: Placeable
        val rightPlaceable: Placeable?
        val taskPlaceable: Placeable
        // A usable horizontal fold takes precedence over a vertical one.
        if (wide && stackedFold != null) {
            // The left panel fills the band between the stacked content and the fold top, minus an
            // outset.
            val available = (stackedFold.top.toInt() - headerOutset - stackedBottom).coerceAtLeast(0)
            // The right panel and task pane start one outset below the fold.
            rightTop = stackedFold.bottom.toInt() + headerOutset
            val secondary = (height - rightTop - spacing).coerceAtLeast(0)
            leftPlaceable = measurables[2].measure(Constraints.fixed(contentWidth, available))
            rightPlaceable = measurables[3].measure(Constraints.fixed(contentWidth, secondary))
            // When the task is not inline, it is still measured at 0×0 so it can be placed without
            // taking space.
            taskPlaceable = measurables[4].measure(
                Constraints.fixed(if (inlineTask) contentWidth else 0, if (inlineTask) secondary else 0),
            )
        } else if (wide) {
            val leftWidth: Int
            val rightLeft: Int
            if (foldUsesHorizontalSpace) {
                // Each panel stays half an outset clear of the fold, and the left panel also keeps
                // the start spacing.
                leftWidth = (separatingFold!!.left.toInt() - spacing - headerOutset / 2).coerceAtLeast(0)
                rightLeft = separatingFold!!.right.toInt() + headerOutset / 2
            } else {
                // Without a fold, the split is 54/46. For example, width 1000, outset 16:
                // leftWidth 518, rightLeft 546, rightWidth 442.
                leftWidth = ((contentWidth - headerOutset) * 0.54f).toInt()
                rightLeft = spacing + leftWidth + headerOutset
            }
            rightStart = rightLeft
            val rightWidth = (width - spacing - rightLeft).coerceAtLeast(0)
            leftPlaceable = measurables[2].measure(Constraints.fixed(leftWidth, lowerHeight))
            rightPlaceable = measurables[3].measure(Constraints.fixed(rightWidth, lowerHeight))
            taskPlaceable = measurables[4].measure(
                Constraints.fixed(if (inlineTask) rightWidth else 0, if (inlineTask) lowerHeight else 0),
            )
        } else if (inlineTask) {
            // Narrow inline mode hides both panels at 0×0 and gives the whole lower area to the
            // task.
            leftPlaceable = measurables[2].measure(Constraints.fixed(0, 0))
            rightPlaceable = measurables[3].measure(Constraints.fixed(0, 0))
            taskPlaceable = measurables[4].measure(Constraints.fixed(contentWidth, lowerHeight))
        } else {
            // The right panel takes its natural height first, and the left panel gets the rest,
            // but never less than 270dp.
            rightPlaceable = measurables[3].measure(Constraints(maxWidth = contentWidth))
            val leftHeight = (lowerHeight - rightPlaceable.height - headerOutset)
                .coerceAtLeast(270.dp.roundToPx())
            leftPlaceable = measurables[2].measure(Constraints.fixed(contentWidth, leftHeight))
            rightTop = stackedBottom + leftPlaceable.height + headerOutset
            taskPlaceable = measurables[4].measure(Constraints.fixed(0, 0))
            // The reported height grows past the viewport when the stacked panels need it.
            return layout(width, maxOf(height, rightTop + rightPlaceable.height + spacing)) {
                headerPlaceable.placeRelative(contentStart, spacing)
                summaryPlaceable.placeRelative(contentStart, spacing + headerPlaceable.height + headerOutset)
                leftPlaceable.placeRelative(leftStart, leftAvailableHeight)
                rightPlaceable.placeRelative(rightStart, rightTop)
                taskPlaceable.placeRelative(rightStart, rightTop)
            }
        }
        return layout(width, height) {
            headerPlaceable.placeRelative(contentStart, spacing)
            summaryPlaceable.placeRelative(contentStart, spacing + headerPlaceable.height + headerOutset)
            if (!inlineTask || wide) leftPlaceable.placeRelative(leftStart, leftAvailableHeight)
            // In inline mode, the task pane occupies the right panel's slot, so the right panel is
            // not placed.
            if (!inlineTask) rightPlaceable?.placeRelative(rightStart, rightTop)
            taskPlaceable.placeRelative(rightStart, rightTop)
        }
    }
}
