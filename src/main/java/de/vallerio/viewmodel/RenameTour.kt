/*
 * Renames a tour in the saved tour list and in its waypoints, then moves the selection if it held
 * the old name.
 */
package de.vallerio.viewmodel

/** Benennt eine Tour um (Tourliste und zugehörige Wegpunkte). */
suspend fun WaypointViewModel.renameTour(current: List<String>, oldName: String, trimmed: String) {
    // Every entry equal to oldName is replaced and the list order is kept.
    val updated = current.map { if (it == oldName) trimmed else it }
    repository.saveTours(updated)
    val moved = _waypoints.value.map {
        if (it.tourName == oldName) it.copy(tourName = trimmed) else it
    }
    repository.saveAll(moved)
    if (_selectedTour.value == oldName) _selectedTour.value = trimmed
}
