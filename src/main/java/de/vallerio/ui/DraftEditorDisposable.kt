/*
 * Cleans up after the draft editor's Compose effect. On dispose it reads the dirty flag, working
 * draft and map holder, which the caller owns.
 */
package de.vallerio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel

import org.osmdroid.views.MapView

class DraftEditorDisposable(
    private val viewModel: WaypointViewModel,
    private val dirty: MutableState<Boolean>,
    private val working: MutableState<TrackDraft>,
    private val mapView: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Save pending edits on exit, then detach the map.
        if (isDirtyOf(dirty)) viewModel.saveDraft(draftOf(working))
        // Detaching is skipped when no map view has been stored in the holder.
        mapViewOf(mapView)?.onDetach()
    }
}
