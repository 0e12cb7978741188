/*
 * Renders a fixed badge string as small label text in the Material color for content drawn on a
 * secondary-container surface.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BegleitmusikBadgeText(private val badgeText: String) {
    @Composable
    operator fun invoke() {
        // Padding of 5 dp horizontally and 1 dp vertically keeps the badge tight around its text.
        Text(
            text = badgeText,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
