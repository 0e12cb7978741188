/*
 * Exposes per-key tour playback defaults as a flow by collecting DataStore Preferences and sending
 * each snapshot through TourDefaultsFlowCollector for decoding.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TourDefaultsFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.Flow<Map<String, TourPlaybackDefaults>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, TourPlaybackDefaults>>) {
        source.collect(TourDefaultsFlowCollector(collector, store))
    }
}
