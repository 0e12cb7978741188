/*
 * Shows a dialog with one radio row per MapProvider entry, in declaration order, and checks the
 * row equal to current. Choosing a row only calls onSelect. The dialog never closes itself, so the
 * caller decides whether to dismiss after a choice. The single confirm button is labelled cancel
 * and only dismisses.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.data.MapProvider

/** Lists the map styles with [current] checked; tapping one hands it to [onSelect]. */
@Composable
fun MapProviderDialog(
    current: MapProvider,
    onSelect: (MapProvider) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.map_provider_title)) },
        text = {
            Column {
                // Rows come straight from the enum's entries, so any provider added to MapProvider
                // appears here, labelled through its labelRes.
                MapProvider.entries.forEach { provider ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = provider == current, onClick = { onSelect(provider) })
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button repeats the row's onClick, so a tap on the circle and a tap
                        // on the label select the same provider.
                        RadioButton(selected = provider == current, onClick = { onSelect(provider) })
                        Text(stringResource(provider.labelRes), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}
