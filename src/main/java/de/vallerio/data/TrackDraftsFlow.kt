/*
 * Streams saved track drafts by collecting DataStore Preferences and decoding each snapshot
 * through TrackDraftsFlowCollector.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TrackDraftsFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.Flow<List<TrackDraft>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<TrackDraft>>) {
        source.collect(TrackDraftsFlowCollector(collector, store))
    }
}
