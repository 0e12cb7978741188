/*
 * Provides the list of tour names as a flow, decoding each DataStore Preferences emission through
 * TourNamesFlowCollector.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TourNamesFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        source.collect(TourNamesFlowCollector(collector, store))
    }
}
