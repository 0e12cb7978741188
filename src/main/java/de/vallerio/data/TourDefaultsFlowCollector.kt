/*
 * Decodes the tour defaults JSON in each Preferences snapshot and emits the resulting map. When
 * the key is absent, the JSON decodes to null or decoding throws, it emits an empty map.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TourDefaultsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, TourPlaybackDefaults>>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(store.runCatching {
            // gson and defaultsMapType are resolved on the store, which is the receiver of
            // runCatching.
            gson.fromJson<Map<String, TourPlaybackDefaults>>(value[WaypointStore.KEY_TOUR_DEFAULTS] ?: "{}", defaultsMapType) ?: emptyMap()
        }.getOrElse { emptyMap() })
    }
}
