/*
 * Streams the saved waypoint list by collecting DataStore Preferences and decoding each snapshot
 * through WaypointsFlowCollector.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class WaypointsFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.Flow<List<Waypoint>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Waypoint>>) {
        source.collect(WaypointsFlowCollector(collector, store))
    }
}
