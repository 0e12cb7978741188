/*
 * Draws the editing panel for one selected point of the working track draft: a position label, a
 * mark toggle, a delete button and a hint. Both buttons pass the shared state holders on to helper
 * functions, so the edits happen there and the panel only reads the draft. Deletion is turned off
 * while recording is active.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.vallerio.R
import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel

@Composable
fun PointEditorContent(
    sel: Int,
    working: MutableState<TrackDraft>,
    viewModel: WaypointViewModel,
    isRecording: State<Boolean>,
    dirty: MutableState<Boolean>,
    selectedIndex: MutableState<Int?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The label shows sel + 1 against the draft's point count, so sel 0 in a five-point draft
        // reads as point 1 of 5.
        Text(
            text = stringResource(R.string.draft_point_selected, sel + 1, draftOf(working).pointCount),
            style = MaterialTheme.typography.labelMedium
        )
        // A point counts as marked when its index is in the draft's marked indexes, and this
        // decides the mark button's colour.
        val hasMark = draftOf(working).markedIndexes.contains(sel)
        Spacer(modifier = Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Marked points get the tertiary colour and unmarked points the primary colour, so the
            // same button both shows and toggles the mark.
            Button(
                onClick = { toggleMark(viewModel, working, dirty, sel) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (hasMark) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
                )
            ) { MarkButtonContent(hasMark) }
            // This button is disabled whenever isRecording holds true. The selection holder is
            // passed along so the helper can act on the currently selected index.
            Button(
                onClick = { deleteSelected(viewModel, selectedIndex, isRecording, working, dirty) },
                enabled = !isRecordingOf(isRecording),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
            ) { DeleteLabel() }
        }
        // The hint is dimmed to 70% of the onSurface colour and set 6 dp below the buttons.
        Text(
            text = stringResource(R.string.draft_point_move_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
