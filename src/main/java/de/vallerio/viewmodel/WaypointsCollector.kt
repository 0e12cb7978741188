/*
 * Copies each emitted waypoint list into the view model's _waypoints state, replacing the previous
 * value without filtering or sorting.
 */
package de.vallerio.viewmodel

import de.vallerio.data.Waypoint

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] for the waypoint flow. */
internal class WaypointsCollector(private val model: WaypointViewModel)
    : FlowCollector<List<Waypoint>> {
    override suspend fun emit(value: List<Waypoint>) {
        model._waypoints.value = value
    }
}
