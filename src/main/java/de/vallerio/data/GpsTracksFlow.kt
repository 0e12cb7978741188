/*
 * Turns a flow of DataStore Preferences into a flow of GPS track maps keyed by string. Each
 * collection subscribes to the source and wraps the downstream collector.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class GpsTracksFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.Flow<Map<String, List<GpsTrackPoint>>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, List<GpsTrackPoint>>>) {
        // Each collect call builds its own wrapping collector, so no state is kept between
        // collections.
        source.collect(GpsTracksFlowCollector(collector, store))
    }
}
