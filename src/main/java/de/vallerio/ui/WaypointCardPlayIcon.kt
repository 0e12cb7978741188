/*
 * Chooses the icon, spoken label and tint of a single waypoint's play button from two independent
 * flags: playing shows pause, and a loaded waypoint is highlighted.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

@Composable
fun WaypointCardPlayIcon(
    isSinglePlaying: Boolean,
    isSingleLoaded: Boolean,
) {
    // Icon and label both follow isSinglePlaying, so the description always matches the symbol
    // shown.
    val btnIcon = if (isSinglePlaying) Icons.Filled.Pause else Icons.Filled.PlayCircle
    val btnDesc = if (isSinglePlaying) {
        stringResource(R.string.waypoint_pause_single)
    } else {
        stringResource(R.string.waypoint_play_single)
    }
    // Tint follows the separate isSingleLoaded flag, so a loaded but paused waypoint shows a
    // primary-tinted play icon.
    val btnTint = if (isSingleLoaded) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = btnIcon,
        contentDescription = btnDesc,
        tint = btnTint,
        modifier = Modifier.size(26.dp),
    )
}
