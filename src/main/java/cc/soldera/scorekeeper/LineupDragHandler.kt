/*
 * Reorders one team's lineup when a row is long-pressed and dragged. On drag start it marks the
 * row's id as dragging and records the pointer's root Y position. Each drag step compares the new
 * Y with the previous one to get the direction, then checks it against row centers from rowBounds.
 * A move goes out as a new Game through latestChange. latestGame and latestChange are State
 * holders, so the running gesture always reads the current game and callback rather than the ones
 * captured when it began.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

import cc.soldera.core.Game

/**
 * rowBounds centers are compared with localToRoot positions, so the rects must be in root
 * coordinates for the target search to work.
 */
internal class LineupDragHandler(
    private val id: String,
    private val rowBounds: Map<String, Rect>,
    private val draggingID: MutableState<String?>,
    private val handleCoordinates: MutableState<LayoutCoordinates?>,
    private val home: Boolean,
    private val latestGame: State<Game>,
    private val latestChange: State<(Game) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared by the onDragStart and onDrag closures for the life of one gesture coroutine, so
        // direction is measured between consecutive events.
        var previousY = 0f
        // draggingID is set at start and reset to null on both end and cancel, so the dragging
        // marker never outlives the gesture.
        detectDragGesturesAfterLongPress(
            onDragStart = { start ->
                draggingID.value = id
                previousY = handleCoordinates.value?.takeIf { it.isAttached }?.localToRoot(start)?.y
                    ?: rowBounds[id]?.center?.y
                    ?: 0f
            },
            onDragEnd = { draggingID.value = null },
            onDragCancel = { draggingID.value = null },
            onDrag = { pointer, _ ->
                pointer.consume()
                val coordinates = handleCoordinates.value?.takeIf { it.isAttached } ?: return@detectDragGesturesAfterLongPress
                val currentY = coordinates.localToRoot(pointer.position).y
                val direction = currentY - previousY
                previousY = currentY
                val order = latestGame.value.orderAt(home)
                val source = order.indexOf(id)
                if (source < 0) return@detectDragGesturesAfterLongPress
                // Move the dragged row to the farthest row whose center the pointer has passed
                val target = if (direction > 0) order.indices.filter { index ->
                    val center = rowBounds[order[index]]?.center?.y ?: return@filter false
                    // For example, with order [a,b,c,d], dragging b (source 1) downward past the
                    // centers of c and d gives target 3; removeAt(1) then add(3, b) yields
                    // [a,c,d,b].
                    index > source && currentY > center
                }.maxOrNull() else order.indices.filter { index ->
                    val center = rowBounds[order[index]]?.center?.y ?: return@filter false
                    // A zero-distance step falls into this branch, and this check makes it find no
                    // target, so no change is sent.
                    direction < 0 && index < source && currentY < center
                }.minOrNull()
                if (target != null) latestChange.value(latestGame.value.withLineup(home, order.toMutableList().also { slots -> slots.add(target, slots.removeAt(source)) }))
            },
        )
    }
}
