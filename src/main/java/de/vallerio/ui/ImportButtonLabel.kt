/*
 * Renders the import button's label, appending the draft's marked-point count in parentheses when
 * it is above zero, so a count of 3 gives the label followed by "(3)".
 */
package de.vallerio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import de.vallerio.R
import de.vallerio.data.TrackDraft

@Composable
internal fun ImportButtonLabel(
    working: MutableState<TrackDraft>,
) {
    Text(
        text = if (working.value.markedCount > 0)
            "${stringResource(R.string.draft_import_button)} " +
                "(${working.value.markedCount})"
        else
            stringResource(R.string.draft_import_button),
    )
}
