/*
 * Copies each audio library list a flow emits into the view model's _audioLibrary state, replacing
 * the whole previous value.
 */
package de.vallerio.viewmodel

import de.vallerio.data.PlaylistItem

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] for the audio library flow. */
internal class AudioLibraryCollector(private val model: WaypointViewModel)
    : FlowCollector<List<PlaylistItem>> {
    override suspend fun emit(value: List<PlaylistItem>) {
        model._audioLibrary.value = value
    }
}
