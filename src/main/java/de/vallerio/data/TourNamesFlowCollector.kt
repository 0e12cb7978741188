/*
 * Decodes the stored tour name list from each Preferences snapshot and passes it on to the wrapped
 * collector.
 */
package de.vallerio.data

import androidx.datastore.preferences.core.Preferences

internal class TourNamesFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<String>>,
    private val store: WaypointStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val names = store.runCatching {
            gson.fromJson<List<String>>(value[WaypointStore.KEY_TOURS] ?: "[]", stringListType) ?: emptyList()
        }.getOrElse { emptyList() }
        // Downstream never receives an empty list. An absent key, failed decoding or a stored "[]"
        // all yield the single name "Standard".
        collector.emit(names.ifEmpty { listOf("Standard") })
    }
}
