/*
 * Draws a 20 dp skip-previous icon that mirrors the skip-next icon. Its tint is dimmed whenever
 * the playback state reports no skip support. No click handling or enabled state is attached here.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.vallerio.R
import de.vallerio.service.MusicPlaybackState

class BegleitmusikSkipPreviousIcon(private val playbackState: MusicPlaybackState) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = stringResource(R.string.music_player_previous),
            modifier = Modifier.size(20.dp),
            tint = if (playbackState.supportsSkip) {
                MaterialTheme.colorScheme.onSecondaryContainer
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.3f)
            }
        )
    }
}
