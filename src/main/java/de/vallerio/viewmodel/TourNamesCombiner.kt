/*
 * Merges tour names with those used by waypoints, counting blank as "Standard" and never returning
 * an empty list.
 */
package de.vallerio.viewmodel

import de.vallerio.data.Waypoint

private fun combineTourNames(
    tours: List<String>,
    waypoints: List<Waypoint>,
): List<String> {
    val wpTours = waypoints.map { it.tourName.ifBlank { "Standard" } }.distinct()
    return (tours + wpTours).distinct().ifEmpty { listOf("Standard") }
}
