/*
 * Draws the inside of the live transmit button row as an icon and a label, both chosen from
 * pttActive. Reading the state's value during composition makes both recompose when the caller
 * changes it.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R

/**
 * Inhalt der Live-TX-Schaltflaeche (Mic/Mute + Label).
 */
internal class LivePttButtonContent(
    private val pttActive: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While active, the MicOff icon stands for the stop action; no content description is set
        // because the label beside it names the action.
        Icon(
            imageVector = if (pttActive.value) Icons.Filled.MicOff else Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The label follows the same flag as the icon: ptt_stop while active, ptt_start otherwise.
        Text(
            text = if (pttActive.value) {
                stringResource(R.string.ptt_stop)
            } else {
                stringResource(R.string.ptt_start)
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
