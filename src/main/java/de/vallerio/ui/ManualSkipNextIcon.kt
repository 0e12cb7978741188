/*
 * Renders a skip-next icon whose tint alone reflects canSkip; it has no click handling of its own,
 * so the caller wraps it in whatever reacts to taps.
 */
package de.vallerio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.vallerio.R

/**
 * Disabled look keeps the same color at 38% alpha; the label stays set either way, so screen
 * readers still announce it.
 */
@Composable
fun ManualSkipNextIcon(
    canSkip: Boolean,
) {
    // Read from resources on each composition, so the label follows the current device language.
    val skipLabel = stringResource(R.string.manual_next)
    Icon(
        Icons.Filled.SkipNext,
        contentDescription = skipLabel,
        tint = if (canSkip) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        },
    )
}
