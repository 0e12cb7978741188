/*
 * Turns each Preferences snapshot into a decoded map of GPS track lists and passes it downstream,
 * falling back to an empty map instead of failing the flow.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class GpsTracksFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, List<GpsTrackPoint>>>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // runCatching guards only the decode, because its result is computed before emit runs. An
        // exception thrown by the downstream collector still propagates.
        collector.emit(store.runCatching {
            gson.fromJson<Map<String, List<GpsTrackPoint>>>(value[WaypointStore.KEY_GPS_TRACKS] ?: "{}", GpsTracksFlowMapType().type) ?: emptyMap()
        }.getOrElse { emptyMap<String, List<GpsTrackPoint>>() })
    }
}
