/*
 * Draws a default-sized skip-previous icon in the on-surface-variant color. It is dimmed whenever
 * canSkip is false.
 */
package de.vallerio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.vallerio.R

class ManualSkipPreviousIcon(private val canSkip: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = stringResource(R.string.manual_previous),
            tint = if (canSkip) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
            }
        )
    }
}
