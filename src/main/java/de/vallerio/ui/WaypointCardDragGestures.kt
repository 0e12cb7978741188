/*
 * Forwards drag gestures on a waypoint card to a shared DragReorderState, tagging the drag start
 * with this card's index.
 */
package de.vallerio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Handle drags on the waypoint card for reordering. */
suspend fun PointerInputScope.detectWaypointCardDragGestures(
    reorderState: DragReorderState,
    index: Int,
) {
    // Each change is consumed so other pointer handlers see it as handled, and only the vertical
    // offset reaches the reorder state.
    detectDragGestures(
        onDragStart = { reorderState.onDragStart(index) },
        onDragEnd = { reorderState.onDragEnd() },
        onDragCancel = { reorderState.onDragCancel() },
        onDrag = { change, drag ->
            change.consume()
            reorderState.onDrag(drag.y)
        },
    )
}
