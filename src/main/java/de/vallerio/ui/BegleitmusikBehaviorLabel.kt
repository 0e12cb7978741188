/*
 * Shows a behavior label as small text in the on-secondary-container color, padded 5 dp
 * horizontally and 2 dp vertically.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BegleitmusikBehaviorLabel(private val behaviorLabel: String) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 keeps a long label from wrapping. Text past the first line is clipped,
        // because no overflow mode is set.
        Text(
            text = behaviorLabel,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
