package de.vallerio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.vallerio.R
import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel

import org.osmdroid.views.MapView

// Helpers of the draft editor's parts (PointEditorContent, DraftEditorDisposable).

internal fun draftOf(working: MutableState<TrackDraft>): TrackDraft = working.value

internal fun isDirtyOf(dirty: MutableState<Boolean>): Boolean = dirty.value

internal fun mapViewOf(mapView: MutableState<MapView?>): MapView? = mapView.value

internal fun isRecordingOf(isRecording: State<Boolean>): Boolean = isRecording.value

/** Toggles the mark on point [sel] and saves at once; the marks stay sorted and duplicate-free. */
internal fun toggleMark(
    viewModel: WaypointViewModel,
    working: MutableState<TrackDraft>,
    dirty: MutableState<Boolean>,
    sel: Int
) {
    val current = working.value
    if (sel !in current.points.indices) return
    val newMarked = if (sel in current.markedIndexes) {
        current.markedIndexes - sel
    } else {
        (current.markedIndexes + sel).distinct().sorted()
    }
    working.value = current.copy(markedIndexes = newMarked)
    dirty.value = true
    viewModel.saveDraft(working.value)
}

/** Removes the selected point (not while recording), shifts later marks down, clears the selection. */
internal fun deleteSelected(
    viewModel: WaypointViewModel,
    selectedIndex: MutableState<Int?>,
    isRecording: State<Boolean>,
    working: MutableState<TrackDraft>,
    dirty: MutableState<Boolean>
) {
    val idx = selectedIndex.value ?: return
    if (isRecording.value) return
    val current = working.value
    if (idx !in current.points.indices) return
    val newMarked = current.markedIndexes
        .filter { it != idx }
        .map { if (it > idx) it - 1 else it }
    working.value = current.copy(points = current.points.filterIndexed { i, _ -> i != idx }, markedIndexes = newMarked)
    dirty.value = true
    selectedIndex.value = null
    viewModel.saveDraft(working.value)
}

/** Content of the point panel's delete button: icon plus "delete point". */
@Composable
internal fun RowScope.DeleteLabel() {
    Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.draft_delete_point))
}
