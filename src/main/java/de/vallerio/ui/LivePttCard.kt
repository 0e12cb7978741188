/*
 * Renders a compact push-to-talk card that reads live state from a LivePttManager's StateFlows
 * (active flag, routing settings, input devices, status message) and sends user actions back to it
 * (startPtt, togglePtt, refreshDevices, saveRoutingSettings). LivePttCard owns the permission flow
 * and the dialog visibility flags. A tap on the talk button either requests RECORD_AUDIO or
 * toggles talking, and a granted request starts talking straight away. AudioDeviceDialog keeps a
 * local draft of the chosen input and output ids and only writes them to the manager when Save is
 * pressed. The new routing then flows back into both composables.
 */
package de.vallerio.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.vallerio.R
import de.vallerio.data.AudioRoutingSettings
import de.vallerio.service.LivePttManager

/**
 * Live Push-to-Talk Card für die Top-Bar.
 *
 * Zeigt:
 *  - Push-to-Talk Button
 *  - Status-Anzeige (Berechtigung fehlt / Aktiv / Meldung / Bereit)
 *  - Ausgewähltes Eingabegerät und Dialog zur Geräteauswahl
 */
@Composable
fun LivePttCard(
    pttManager: LivePttManager,
    modifier: Modifier = Modifier
) {
    // The four flows are collected with collectAsState, so any new value from the manager
    // recomposes the card.
    val context = LocalContext.current
    val pttActive         by pttManager.pttActive.collectAsState()
    val routing           by pttManager.routingSettings.collectAsState()
    val inputDevices      by pttManager.inputDevices.collectAsState()
    val statusMsg         by pttManager.statusMessage.collectAsState()
    // The permission is checked once when the card enters composition; after that the flag changes
    // only through the launcher result below.
    var hasMicPermission  by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var showDeviceDialog  by remember { mutableStateOf(false) }
    // Set when a permission request is refused and cleared just before the next request, so the
    // hint reflects only the latest refusal.
    var showPermissionDeniedHint by remember { mutableStateOf(false) }

    // A talk tap without permission lands here; a grant both records the new permission and calls
    // startPtt, so one tap covers both the request and the start.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasMicPermission = granted
        if (!granted) showPermissionDeniedHint = true
        else pttManager.startPtt()
    }

    // Initial: Geräte aktualisieren
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the device list is refreshed once each time the card enters
        // composition, not on every recomposition.
        pttManager.refreshDevices()
    }

    // Fades the button colour over 300 ms to the error colour while talking and back to primary
    // when idle.
    val pttColor by animateColorAsState(
        targetValue = if (pttActive) MaterialTheme.colorScheme.error
                      else MaterialTheme.colorScheme.primary,
        animationSpec = tween(300), label = "pttColor"
    )

    // ── Compact inline card for top bar ──────────────────────────────────────
    val inputDeviceName = remember(routing.selectedInputDeviceId, inputDevices) {
        // Recomputed only when the selected id or the device list changes. It is null when no
        // input is chosen or when the saved id is not in the current list, and null hides the
        // device line below.
        val inId = routing.selectedInputDeviceId
        if (inId == null) null
        else inputDevices.firstOrNull { it.id == inId }?.displayName
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Title row with status icon + device settings button
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (pttActive) Icons.Filled.Mic else Icons.Filled.MicOff,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (pttActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.ptt_card_title),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f)
                )
                // Refreshes the list before opening, so the dialog starts from the current
                // devices.
                IconButton(
                    onClick = {
                        pttManager.refreshDevices()
                        showDeviceDialog = true
                    }
                ) {
                    Icon(Icons.Filled.Settings, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            Spacer(Modifier.height(4.dp))

            // Status line
            val statusText = when {
                // Priority order: missing permission wins even while active, then active, then any
                // manager status message, then the ready text. For example, an active session with
                // a pending message still shows the active text.
                !hasMicPermission -> stringResource(R.string.ptt_status_permission_missing)
                pttActive -> stringResource(R.string.ptt_status_active)
                statusMsg != null -> statusMsg!!
                else -> stringResource(R.string.ptt_status_ready)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The dot and the text colour check pttActive before permission,
                                // unlike the status text, so the error colour shows whenever the
                                // manager reports an active session.
                                pttActive -> MaterialTheme.colorScheme.error
                                !hasMicPermission -> MaterialTheme.colorScheme.outline
                                else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                            }
                        )
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = statusText,
                    style = MaterialTheme.typography.bodySmall,
                    color = when {
                        pttActive -> MaterialTheme.colorScheme.error
                        !hasMicPermission -> MaterialTheme.colorScheme.outline
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }

            // Input device info
            if (inputDeviceName != null) {
                // Shown only when inputDeviceName resolved to a device name.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "🎤 $inputDeviceName",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Permission denied hint
            if (showPermissionDeniedHint) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.ptt_permission_denied_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(Modifier.height(6.dp))

            // Talk button
            Button(
                onClick = {
                    if (!hasMicPermission) {
                        // Clears an earlier refusal hint before asking again; the launcher
                        // callback sets it again if the request is refused.
                        showPermissionDeniedHint = false
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        // With permission already held, each tap flips the manager between talking
                        // and idle; the icon, colours and status follow through pttActive.
                        pttManager.togglePtt()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = pttColor)
            ) {
                // The value returned by LivePttButtonContent is invoked with the button's RowScope
                // as receiver; it receives the pttActive State object rather than the delegated
                // Boolean.
                LivePttButtonContent(pttManager.pttActive.collectAsState())(this)
            }

            // The ptt_echo_warning text appears only while neither an input nor an output device
            // is selected.
            if (routing.selectedOutputDeviceId == null && routing.selectedInputDeviceId == null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.ptt_echo_warning),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
        }
    }

    // The dialog is composed outside the Card; both Save and cancel reset the flag through
    // onDismiss.
    if (showDeviceDialog) {
        AudioDeviceDialog(pttManager, onDismiss = { showDeviceDialog = false })
    }
}

/**
 * Lets the user pick an input and an output device from the manager's lists and saves both
 * together as one AudioRoutingSettings. Selections are held locally until Save, so cancelling or
 * dismissing leaves the stored routing unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioDeviceDialog(
    pttManager: LivePttManager,
    onDismiss: () -> Unit
) {
    val inputDevices  by pttManager.inputDevices.collectAsState()
    // Kept as a State object, not a delegated value, because it is passed on to
    // AudioDeviceOutputMenu.
    val outputDevices = pttManager.outputDevices.collectAsState()
    val routing       by pttManager.routingSettings.collectAsState()

    // Keyed on routing, so the draft is reset to the stored ids whenever the manager emits new
    // routing settings, including after a save.
    var selectedInputId  by remember(routing) { mutableStateOf(routing.selectedInputDeviceId) }
    // A MutableState rather than a delegate, so AudioDeviceOutputMenu can write the chosen output
    // id into the draft that Save reads.
    val selectedOutputId = remember(routing) { mutableStateOf(routing.selectedOutputDeviceId) }
    // The menu open flags are not keyed, so they survive routing changes while the dialog is
    // shown.
    val inputExpanded  = remember { mutableStateOf(false) }
    val outputExpanded = remember { mutableStateOf(false) }

    // Save builds a new AudioRoutingSettings from both drafts, passes it to saveRoutingSettings
    // and then closes, and a null draft id is saved as null. Cancel and a dismiss request only
    // call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.audio_devices_dialog_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // Asks the manager to rescan; the lists in this dialog update when its flows emit.
                TextButton(
                    onClick = { pttManager.refreshDevices() },
                    modifier = Modifier.align(Alignment.End)
                ) { Text(stringResource(R.string.audio_devices_refresh)) }

                Text(stringResource(R.string.audio_input_device_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                // With no input devices the dropdown is replaced by a notice, and Save keeps
                // whatever input id the draft already holds.
                if (inputDevices.isEmpty()) {
                    Text(stringResource(R.string.audio_devices_no_input),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline)
                } else {
                    ExposedDropdownMenuBox(expanded = inputExpanded.value,
                        onExpandedChange = { inputExpanded.value = it }) {
                        // Read-only field showing the draft's device name, or empty text when no
                        // id is chosen or the id is missing from the list.
                        OutlinedTextField(
                            value = inputDevices.firstOrNull { it.id == selectedInputId }?.displayName ?: "",
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier.menuAnchor()
                        )
                        ExposedDropdownMenu(expanded = inputExpanded.value,
                            onDismissRequest = { inputExpanded.value = false }) {
                            // Picking an item only changes the local draft and closes the menu;
                            // nothing is saved yet.
                            inputDevices.forEach { device ->
                                DropdownMenuItem(
                                    text = { Text(device.displayName) },
                                    onClick = {
                                        selectedInputId = device.id
                                        inputExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }

                Text(stringResource(R.string.audio_output_device_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                // Read through .value because outputDevices is held as a State object; an empty
                // list shows a notice instead of the menu.
                if (outputDevices.value.isEmpty()) {
                    Text(stringResource(R.string.audio_devices_no_output),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline)
                } else {
                    ExposedDropdownMenuBox(expanded = outputExpanded.value,
                        onExpandedChange = { outputExpanded.value = it }) {
                        // The value returned by AudioDeviceOutputMenu is invoked with the
                        // ExposedDropdownMenuBoxScope receiver and is given the output draft, the
                        // device list State and the menu flag.
                        AudioDeviceOutputMenu(selectedOutputId, outputDevices, outputExpanded)(this)
                    }
                }

                HorizontalDivider()
                Text(stringResource(R.string.audio_devices_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline)
            }
        },
        confirmButton = {
            Button(onClick = {
                pttManager.saveRoutingSettings(
                    AudioRoutingSettings(
                        selectedInputDeviceId  = selectedInputId,
                        selectedOutputDeviceId = selectedOutputId.value
                    )
                )
                onDismiss()
            }) { Text(stringResource(R.string.audio_devices_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
