/*
 * Draws the down-arrow icon for moving a tour one place later in the list, dimming it when the
 * tour at index is already the last one.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

@Composable
fun TourReorderDownIcon(
    index: Int,
    tours: List<String>,
) {
    val downLabel = stringResource(R.string.sort_move_down)
    Icon(
        imageVector = Icons.Filled.KeyboardArrowDown,
        contentDescription = downLabel,
        modifier = Modifier.size(22.dp),
        tint = if (index < tours.size - 1) {
            // Full primary color only while a later tour exists: with three tours, indices 0 and 1
            // get it and index 2 does not.
            MaterialTheme.colorScheme.primary
        } else {
            // An empty list also lands here, since size - 1 is then -1.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
        },
    )
}
