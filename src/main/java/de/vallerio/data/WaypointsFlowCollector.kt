/*
 * Decodes the waypoint JSON array in each Preferences snapshot and emits it downstream.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class WaypointsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<Waypoint>>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike tour names, an empty result is passed on unchanged. A missing key, a null result
        // or a failed decode all give an empty list.
        val waypoints = store.runCatching {
            gson.fromJson<List<Waypoint>>(value[WaypointStore.KEY_WAYPOINTS] ?: "[]", waypointListType) ?: emptyList()
        }.getOrElse { emptyList() }
        collector.emit(waypoints)
    }
}
