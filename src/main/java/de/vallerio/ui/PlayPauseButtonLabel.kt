/*
 * Lays out the play/pause button's content as a 16 dp icon, a 6 dp gap and a label whose text
 * depends on isThisLoaded.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

/** Row content for the play/pause Button. */
@Composable
internal fun RowScope.PlayPauseButtonLabel(isThisLoaded: Boolean) {
    // The icon has no content description because the label beside it carries the meaning for
    // accessibility; the icon stays the same in both states.
    Icon(Icons.Filled.PlayCircle, null, Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        if (isThisLoaded) {
            // True means this item is loaded, so the label offers pause.
            stringResource(R.string.waypoint_pause_single)
        } else {
            stringResource(R.string.waypoint_play_single)
        },
    )
}
