/*
 * Shows a stop or start icon with a matching label, depending on whether the service is running.
 */
package de.vallerio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import de.vallerio.R

@Composable
fun WaypointListServiceIcon(
    serviceRunning: State<Boolean>,
) {
    // Reading serviceRunning.value during composition subscribes this icon to the State, so it
    // recomposes when the flag changes.
    val serviceIcon = if (serviceRunning.value) Icons.Filled.Stop else Icons.Filled.PlayArrow
    val serviceDescription = if (serviceRunning.value) {
        stringResource(R.string.service_stop)
    } else {
        stringResource(R.string.service_start)
    }
    Icon(serviceIcon, contentDescription = serviceDescription)
}
