/*
 * Turns osmdroid long presses into edits of a track draft held in Compose state. The press is
 * compared on screen against the draft's points, and then either flips which point is selected or
 * relocates the selected point. All state belongs to the caller and is shared through the State
 * holders, so writes here recompose the screen. Every move also marks the draft dirty and saves it
 * through the view model. Every path returns true, so long presses never reach other receivers.
 */
package de.vallerio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Handles long presses only. A press near a point toggles its selection, and a press elsewhere
 * moves the selected point there.
 */
class MapLongPressListener(
        private val viewModel: WaypointViewModel,
        private val isRecording: State<Boolean>,
        private val mapView: MutableState<MapView?>,
        private val working: MutableState<TrackDraft>,
        private val selectedIndex: MutableState<Int?>,
        private val dirty: MutableState<Boolean>,
    ) : MapEventsReceiver {
        /**
         * Returning false leaves single taps unconsumed for other receivers.
         */
        override fun singleTapConfirmedHelper(p: GeoPoint?) = false
        override fun longPressHelper(p: GeoPoint?): Boolean {
            // While recording, or before the map view exists, presses are consumed but change
            // nothing.
            if (p == null || isRecording.value) return true
            val view = mapView.value ?: return true
            // A hit means within 80 pixels of the press.
            val hit = nearestPointWithinPixels(
                view,
                working.value.points,
                p,
                80.0,
            )
            // Example: with point 2 selected, a press on point 2 clears the selection, and a press
            // on point 5 selects point 5.
            if (hit != null) {
                // Toggle selection of the point near the press
                selectedIndex.value =
                    if (selectedIndex.value == hit) null else hit
                return true
            }
            // No point near the press — move the currently selected point here
            val sel = selectedIndex.value ?: return true
            val updated = working.value.points.toMutableList()
            // Skips a selection left pointing past a list that has since shrunk.
            if (sel !in updated.indices) return true
            // Latitude and longitude are passed by position, so they land in the first two
            // properties of the point; every other property of the point is carried over by copy.
            updated[sel] = updated[sel].copy(p.latitude, p.longitude)
            // Assigning a new draft, rather than changing the old list in place, gives the state a
            // different value, and that is what prompts observers to recompose.
            working.value = working.value.copy(points = updated)
            dirty.value = true
            // Saved only after the state update, so the view model receives the draft with the
            // moved point.
            viewModel.saveDraft(working.value)
            return true
        }
    }
