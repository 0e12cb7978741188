/*
 * Renders a read-only dropdown for picking the audio output device, drawn inside an
 * ExposedDropdownMenuBoxScope that the caller supplies. The caller owns all three state holders:
 * this class reads the device list and writes only the selected id and the expanded flag. The text
 * field shows the chosen device's name, picking an item stores its id and closes the menu, and
 * dismissing only closes it.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.vallerio.R
import de.vallerio.service.AudioDeviceItem

/**
 * Ausgangsgeraet: `menuAnchor` im [ExposedDropdownMenuBoxScope].
 */
internal class AudioDeviceOutputMenu(
    private val selectedOutputId: MutableState<Int?>,
    private val outputDevices: State<List<AudioDeviceItem>>,
    private val outputExpanded: MutableState<Boolean>,
) {
    /**
     * Must be called from ExposedDropdownMenuBox content, because menuAnchor and
     * ExposedDropdownMenu exist only in that scope.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val sysDef = stringResource(R.string.ptt_device_system_default)
        // Example: an id of 5 with no device 5 in the current list shows the same system-default
        // text as null.
        val id = selectedOutputId.value
        // Unbekannte oder fehlende Auswahl faellt auf den Systemstandard zurueck
        val entryLabel = if (id == null) sysDef
        else outputDevices.value.find { it.id == id }?.displayName ?: sysDef
        with(scope) {
            // The field only displays the label; the non-editable anchor type means no text input
            // is expected here.
            OutlinedTextField(
                value = entryLabel,
                onValueChange = {},
                readOnly = true,
                label = { Text(stringResource(R.string.ptt_output_label)) },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(outputExpanded.value)
                },
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
            )
            // Dismissing leaves selectedOutputId unchanged.
            ExposedDropdownMenu(
                expanded = outputExpanded.value,
                onDismissRequest = { outputExpanded.value = false },
            ) {
                // Items follow list order and offer only devices, so nothing in this menu sets the
                // selection back to null.
                outputDevices.value.forEach { d ->
                    DropdownMenuItem(
                        text = { Text(d.displayName) },
                        onClick = {
                            selectedOutputId.value = d.id
                            outputExpanded.value = false
                        },
                    )
                }
            }
        }
    }
}
