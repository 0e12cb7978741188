/*
 * Draws a play/pause icon at the default Icon size. It shows Pause when isPlaying is true and
 * PlayArrow when it is false.
 */
package de.vallerio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.vallerio.R

class ManualPlayPauseIcon(private val isPlaying: Boolean) {
    @Composable
    operator fun invoke() {
        // No size or tint is set, so the icon uses the default size and takes the content color
        // provided by its surroundings.
        Icon(
            imageVector = if (isPlaying) {
                Icons.Filled.Pause
            } else {
                Icons.Filled.PlayArrow
            },
            contentDescription = stringResource(R.string.manual_play_pause)
        )
    }
}
