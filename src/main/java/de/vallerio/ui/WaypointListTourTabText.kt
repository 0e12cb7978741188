/*
 * Renders a tour name as single-line text, cut off with an ellipsis when it does not fit.
 */
package de.vallerio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun WaypointListTourTabText(tour: String) {
    Text(
        text      = tour,
        overflow  = TextOverflow.Ellipsis,
        maxLines  = 1
    )
}
