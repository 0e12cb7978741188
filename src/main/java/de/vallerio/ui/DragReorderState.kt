package de.vallerio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drag state of the waypoint list in sort mode. The dragged card follows the finger by
 * [dragOffset]; once it passes half of a neighbour's height, [onMove] swaps the two and the
 * offset is carried over to the new position.
 */
class DragReorderState(private val onMove: (fromIndex: Int, toIndex: Int) -> Unit) {
    var draggedIndex by mutableStateOf<Int?>(null)
        private set
    var dragOffset by mutableFloatStateOf(0f)
        private set

    /** Measured card heights in px by list position; set by the cards. */
    val itemHeights = mutableMapOf<Int, Int>()
    var itemCount = 0

    fun onDragStart(index: Int) {
        draggedIndex = index
        dragOffset = 0f
    }

    fun onDrag(deltaY: Float) {
        val from = draggedIndex ?: return
        dragOffset += deltaY
        val below = itemHeights[from + 1]
        val above = itemHeights[from - 1]
        if (dragOffset > 0 && from + 1 < itemCount && below != null && dragOffset > below / 2f) {
            onMove(from, from + 1)
            draggedIndex = from + 1
            dragOffset -= below
        } else if (dragOffset < 0 && from > 0 && above != null && -dragOffset > above / 2f) {
            onMove(from, from - 1)
            draggedIndex = from - 1
            dragOffset += above
        }
    }

    fun onDragEnd() {
        draggedIndex = null
        dragOffset = 0f
    }

    fun onDragCancel() = onDragEnd()
}
