/*
 * Three dialogs for managing named tours. Each passes its decision to callbacks and never changes
 * the tour list itself. The name dialog runs its own checks first and asks onConfirm last, and it
 * closes only when everything passes. The delete dialog turns a refused delete into a hint. The
 * reorder dialog keeps no order of its own: it reports single-step moves through onMove and relies
 * on the caller to pass back the updated list.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

/**
 * Name dialog for a new or renamed tour. [onConfirm] gets the trimmed name and returns false when
 * the view model refuses it; blank and taken names are refused here with their messages.
 */
@Composable
internal fun TourNameDialog(
    title: String,
    initialName: String,
    existingNames: List<String>,
    onConfirm: (String) -> Boolean,
    onDismiss: () -> Unit
) {
    // Without keys, remember takes initialName only on first composition; a later change to
    // initialName while the dialog is open does not reset the field.
    var name by remember { mutableStateOf(initialName) }
    // Holds a string resource id rather than text, so the message is resolved when it is shown.
    var error by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = null },
                label = { Text(stringResource(R.string.tour_name_label)) },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(stringResource(it)) } },
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val trimmed = name.trim()
                error = when {
                    // The when stops at the first match, so onConfirm runs only after both local
                    // checks pass, and at most once per tap.
                    trimmed.isBlank() -> R.string.tour_name_empty_error
                    // Keeping the initial name is allowed even though it is listed. The match is
                    // exact after trimming, so when renaming "A" among ["A", "B"], " A " is
                    // accepted and "B" is refused.
                    trimmed != initialName && trimmed in existingNames -> R.string.tour_name_duplicate_error
                    // A false from onConfirm is shown with the duplicate message, whatever the
                    // caller's reason for refusing.
                    !onConfirm(trimmed) -> R.string.tour_name_duplicate_error
                    else -> null
                }
                if (error == null) onDismiss()
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Confirms deleting [tourName]; a refused delete ("Standard") shows the hint instead. */
@Composable
internal fun TourDeleteDialog(tourName: String, onConfirm: () -> Boolean, onDismiss: () -> Unit) {
    // Once set, this stays true for the life of the dialog, so the delete button is not offered
    // again.
    var refused by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.tour_delete_title)) },
        text = {
            Text(
                if (refused) stringResource(R.string.tour_delete_standard_hint)
                else stringResource(R.string.tour_delete_msg, tourName)
            )
        },
        confirmButton = {
            if (!refused) {
                // A true from onConfirm closes the dialog; a false keeps it open and swaps the
                // message for the hint.
                TextButton(onClick = { if (onConfirm()) onDismiss() else refused = true }) {
                    Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Moves tours up and down with the arrow buttons; every tap is applied at once. */
@Composable
internal fun TourReorderDialog(tours: List<String>, onMove: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sort_tours_label)) },
        text = {
            Column {
                Text(stringResource(R.string.tour_reorder_dialog_hint), style = MaterialTheme.typography.bodySmall)
                // A lazy list lets a long tour list scroll inside the dialog.
                LazyColumn {
                    // itemsIndexed is given no key, so rows are tracked by position; the index
                    // sets both buttons' targets.
                    itemsIndexed(tours) { index, tour ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                            Text(tour, modifier = Modifier.weight(1f), maxLines = 1)
                            // The top row's up button is disabled, so onMove never receives -1 as
                            // a target.
                            IconButton(onClick = { onMove(index, index - 1) }, enabled = index > 0) {
                                TourReorderUpIcon(index)
                            }
                            // The last row's down button is disabled, so onMove never receives
                            // tours.size as a target.
                            IconButton(onClick = { onMove(index, index + 1) }, enabled = index < tours.size - 1) {
                                TourReorderDownIcon(index, tours)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.sort_mode_exit)) } }
    )
}
