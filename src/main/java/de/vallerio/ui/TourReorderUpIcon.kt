/*
 * Draws the up-arrow icon for a tour row, dimming it when the row at index cannot move any
 * earlier.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

/** Move up within the tour list. */
@Composable
fun TourReorderUpIcon(
    index: Int,
) {
    val upLabel = stringResource(R.string.sort_move_up)
    Icon(
        imageVector = Icons.Filled.KeyboardArrowUp,
        contentDescription = upLabel,
        modifier = Modifier.size(22.dp),
        tint = if (index > 0) {
            // Any index above zero has a predecessor, so for example index 1 gets the primary
            // color.
            MaterialTheme.colorScheme.primary
        } else {
            // Index 0 gets onSurface at 30% alpha; unlike the down icon, no list size is needed to
            // decide this.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
        },
    )
}
