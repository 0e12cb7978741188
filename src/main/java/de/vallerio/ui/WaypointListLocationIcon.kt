/*
 * Shows either a small loading spinner or a my-location icon, chosen by a boolean state, with both
 * drawn in the theme's onSecondary color so the slot keeps one hue.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

@Composable
internal fun WaypointListLocationIcon(locationLoading: androidx.compose.runtime.State<Boolean>) {
    // Reading locationLoading.value during composition subscribes this composable, so it swaps
    // between spinner and icon whenever the flag flips.
    if (locationLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onSecondary,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            Icons.Filled.MyLocation,
            contentDescription = stringResource(R.string.add_waypoint_from_location),
            tint = MaterialTheme.colorScheme.onSecondary
        )
    }
}
