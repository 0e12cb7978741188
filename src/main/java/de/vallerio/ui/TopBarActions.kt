/*
 * Supplies the top bar's action icons for a track draft: search, mark-all toggle, rename and
 * delete. Search, rename and delete only set the shared dialog flags passed in by the caller. The
 * mark toggle edits the draft itself, flags it dirty and saves it through the view model.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import de.vallerio.R
import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel

@Composable
internal fun RowScope.TopBarActions(
    working: MutableState<TrackDraft>,
    viewModel: WaypointViewModel,
    showSearchDialog: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    isRecording: State<Boolean>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    IconButton(
        onClick = {
            showSearchDialog.value = true
        },
    ) {
        Icon(Icons.Filled.Search, contentDescription = null)
    }
    IconButton(
        onClick = {
            // Unmark everything when all points are marked, otherwise mark all points
            if (working.value.markedCount == working.value.pointCount) {
                // With 5 points and 5 marked, a tap clears every mark.
                working.value = working.value.copy(markedIndexes = emptyList())
            } else {
                // Otherwise every index of points is marked, replacing any partial selection, so 2
                // of 5 marked becomes all 5.
                working.value = working.value.copy(markedIndexes = working.value.points.indices.toList())
            }
            dirty.value = true
            viewModel.saveDraft(working.value)
        },
        enabled = !isRecording.value && working.value.pointCount
            > 0,
    ) {
        // Read from the current draft on each recomposition, so the icon and its description
        // follow the last toggle.
        val allMarked = working.value.markedCount ==
            working.value.pointCount
        Icon(
            imageVector = if (allMarked)
                Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
            contentDescription = stringResource(
                if (allMarked) R.string.draft_unmark_all else R.string.draft_mark_all
            ),
        )
    }
    IconButton(
        onClick = {
            showRenameDialog.value = true
        },
    ) {
        Icon(Icons.Filled.Edit, contentDescription = null)
    }
    IconButton(
        onClick = {
            showDeleteConfirm.value = true
        },
    ) {
        Icon(Icons.Filled.Delete, contentDescription = null)
    }
}
