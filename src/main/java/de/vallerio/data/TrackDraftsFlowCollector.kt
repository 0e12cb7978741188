/*
 * Decodes the track drafts JSON array in each Preferences snapshot and emits it. A missing key
 * reads as "[]", and a decoding failure or null result becomes an empty list.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TrackDraftsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<TrackDraft>>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(store.runCatching {
            gson.fromJson<List<TrackDraft>>(value[WaypointStore.KEY_TRACK_DRAFTS] ?: "[]", draftListType) ?: emptyList()
        }.getOrElse { emptyList() })
    }
}
