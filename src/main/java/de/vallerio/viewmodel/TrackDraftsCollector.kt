/*
 * Stores each emitted track-draft list in _trackDrafts, sorted by updatedAt in descending order.
 */
package de.vallerio.viewmodel

import de.vallerio.data.TrackDraft

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] for the track-draft flow (newest first). */
internal class TrackDraftsCollector(private val model: WaypointViewModel)
    : FlowCollector<List<TrackDraft>> {
    override suspend fun emit(value: List<TrackDraft>) {
        // The sort is stable, so drafts with equal updatedAt keep their emitted order.
        model._trackDrafts.value = value.sortedByDescending { it.updatedAt }
    }
}
