/*
 * Saves a waypoint through the view model's repository and appends its tour to the saved tour list
 * when the view model's current tour list lacks it.
 */
package de.vallerio.viewmodel

import de.vallerio.data.Waypoint

/** Fuegt einen Wegpunkt hinzu oder aktualisiert ihn; neue Tour wird registriert. */
suspend fun WaypointViewModel.upsertAndRegisterTour(waypoint: Waypoint) {
    // Blank tour names become "Standard", so the check below registers that tour too.
    val normalized = waypoint.copy(tourName = waypoint.tourName.ifBlank { "Standard" })
    repository.upsert(normalized)
    // This is a snapshot of the view model's tour list, read after the upsert and used as the base
    // of the saved list.
    val tours = _tourList.value
    if (normalized.tourName !in tours) {
        repository.saveTours(tours + normalized.tourName)
    }
}
