/*
 * Merges each emitted tour name list with the current tour list, drops deleted tours and keeps the
 * selection valid.
 */
package de.vallerio.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TourListCollector(private val model: WaypointViewModel)
    : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val combined = (value + model._tourList.value).distinct()
            .filter { it !in model._deletedTours }
            .ifEmpty { listOf("Standard") }
        model._tourList.value = combined
        // A blank selection is left alone. A selected tour that has vanished falls back to the
        // first remaining name.
        if (model._selectedTour.value.isNotBlank() &&
            model._selectedTour.value !in combined) {
            model._selectedTour.value = combined.firstOrNull() ?: "Standard"
        }
    }
}
