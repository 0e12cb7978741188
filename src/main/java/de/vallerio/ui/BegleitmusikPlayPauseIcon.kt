/*
 * Draws a 22 dp play/pause icon whose image follows the isPlaying flag given at construction. Both
 * images share one accessibility description.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.vallerio.R

class BegleitmusikPlayPauseIcon(private val isPlaying: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isPlaying) {
                Icons.Filled.Pause
            } else {
                Icons.Filled.PlayArrow
            },
            contentDescription = stringResource(R.string.music_player_play_pause),
            modifier = Modifier.size(22.dp)
        )
    }
}
