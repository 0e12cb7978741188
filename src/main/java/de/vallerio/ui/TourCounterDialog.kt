/*
 * Renders a modal dialog that shows a tour's waypoint counter totals and lets the user either wipe
 * all counters at once or pick a playback mode and confirm it. Every choice lives in remembered
 * Compose state local to the dialog, and nothing reaches the caller until a button is pressed. The
 * reset button calls onReset and then onDismiss. The confirm button checks the max count only when
 * LIMITED_COUNT is selected, then calls onApply with the mode, the parsed count or null, and the
 * checkbox value, followed by onDismiss. A failed check raises an error flag and keeps the dialog
 * open.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.vallerio.R
import de.vallerio.data.PlaybackMode
import de.vallerio.data.TourPlaybackDefaults

/**
 * Unified dialog for tour playback management.
 *
 * Sections (top to bottom):
 *   1. Waypoint counter status
 *   2. Reset all counters (destructive, red)
 *   3. Playback mode selection (with a max count field for LIMITED_COUNT)
 *   4. "Reset counts" checkbox
 *   5. Playback info
 *
 * A single "Apply & Play" button passes the selected mode (and whether to
 * reset counters) to [onApply] and then closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TourCounterDialog(
    tourName: String,
    wayPointCount: Int,
    totalPlayed: Int,
    defaults: TourPlaybackDefaults = TourPlaybackDefaults(),
    onApply: (mode: PlaybackMode, maxCount: Int?, resetCounts: Boolean) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The starting values come from defaults only on first composition, because remember has no
    // keys, so passing different defaults on a later recomposition does not overwrite what the
    // user has chosen.
    var selectedMode by remember { mutableStateOf(defaults.playbackMode) }
    // The count is held as raw text so the field can show partial or invalid input while the user
    // types; a non-positive maxPlayCount such as 0 falls back to "3", while 5 shows "5".
    var maxCountText by remember {
        mutableStateOf(if (defaults.maxPlayCount > 0) defaults.maxPlayCount.toString() else "3")
    }
    // Only the confirm button's check sets this flag, and each edit or mode change clears it, so
    // the error message goes away as soon as the user reacts.
    var maxCountError by remember { mutableStateOf(false) }
    var resetCounts by remember { mutableStateOf(false) }
    // Drives both the dropdown's open state and the rotation of its trailing icon.
    var modeMenuExpanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    stringResource(R.string.tour_counter_dialog_title),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    tourName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

                // ── 1. Waypoint counter status ──
                if (wayPointCount > 0) {
                    // The status panel appears only when wayPointCount is above zero, so a tour
                    // without waypoints goes straight to the divider.
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = MaterialTheme.shapes.small,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The format arguments are passed as wayPointCount first and
                            // totalPlayed second, and the string resource must consume them in
                            // that order.
                            Text(
                                text = stringResource(R.string.tour_counter_status, wayPointCount, totalPlayed),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }

                HorizontalDivider()

                // ── 2. Reset all counters (destructive) ──
                Text(
                    stringResource(R.string.tour_counter_reset_section),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
                // Resetting takes effect immediately and ignores the selected mode and the
                // checkbox; it closes the dialog without ever calling onApply.
                OutlinedButton(
                    onClick = { onReset(); onDismiss() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    // The icon has no content description because the button text beside it
                    // already labels the action.
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.tour_counter_reset_button))
                }

                HorizontalDivider()

                // ── 3. Playback mode selection ──
                Text(
                    stringResource(R.string.tour_counter_mode_section),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )

                // The box flips modeMenuExpanded when the anchored field is tapped, and menuAnchor
                // on the field ties the menu's position to it.
                ExposedDropdownMenuBox(
                    expanded = modeMenuExpanded,
                    onExpandedChange = { modeMenuExpanded = it },
                ) {
                    // The field is read-only with a no-op onValueChange, so the shown mode changes
                    // only through the menu items below.
                    OutlinedTextField(
                        value = playbackModeLabel(selectedMode),
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = modeMenuExpanded)
                        },
                    )
                    DropdownMenu(
                        expanded = modeMenuExpanded,
                        onDismissRequest = { modeMenuExpanded = false },
                    ) {
                        // Every PlaybackMode entry is listed in declaration order; picking one
                        // closes the menu and clears any max count error, since that error belongs
                        // only to LIMITED_COUNT.
                        PlaybackMode.entries.forEach { mode ->
                            DropdownMenuItem(
                                text = { Text(playbackModeLabel(mode)) },
                                onClick = {
                                    selectedMode = mode
                                    modeMenuExpanded = false
                                    maxCountError = false
                                },
                            )
                        }
                    }
                }

                // Max count field (only for LIMITED_COUNT)
                if (selectedMode == PlaybackMode.LIMITED_COUNT) {
                    // The field is shown only while LIMITED_COUNT is selected, but its text
                    // survives switching modes away and back because the state is held above this
                    // branch.
                    OutlinedTextField(
                        value = maxCountText,
                        onValueChange = { maxCountText = it; maxCountError = false },
                        label = { Text(stringResource(R.string.playback_max_count_label)) },
                        placeholder = { Text(stringResource(R.string.playback_max_count_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                        isError = maxCountError,
                        supportingText = if (maxCountError) {
                            { Text(stringResource(R.string.playback_max_count_error)) }
                        } else null,
                    )
                }

                // ── 4. Reset checkbox ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // This flag reaches the caller only through onApply; the immediate reset
                    // button above does not read it.
                    Checkbox(
                        checked = resetCounts,
                        onCheckedChange = { resetCounts = it },
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.tour_counter_reset_with_apply),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // ── 5. Playback info ──
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = MaterialTheme.shapes.small,
                ) {
                    Text(
                        text = stringResource(R.string.tour_counter_apply_hint),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (selectedMode == PlaybackMode.LIMITED_COUNT) {
                        // The text is trimmed before parsing, so " 4 " yields 4, while "", "abc"
                        // or values too large for an Int yield null.
                        val n = maxCountText.trim().toIntOrNull()
                        // Null or values below 1, such as "0" or "-2", set the error and return
                        // from the onClick lambda early, which skips both onApply and onDismiss so
                        // the dialog stays open showing the message.
                        if (n == null || n < 1) { maxCountError = true; return@Button }
                        onApply(selectedMode, n, resetCounts)
                    } else {
                        // Modes other than LIMITED_COUNT always pass null for maxCount, whatever
                        // text was left in the hidden field.
                        onApply(selectedMode, null, resetCounts)
                    }
                    onDismiss()
                },
            ) {
                Text(stringResource(R.string.tour_counter_apply_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.about_close)) }
        },
    )
}

/**
 * Marked composable because stringResource needs a composition; the exhaustive when over the enum
 * means a newly added PlaybackMode entry will not compile until it gets a label here.
 */
@Composable
private fun playbackModeLabel(mode: PlaybackMode): String = when (mode) {
    PlaybackMode.EVERY_ENTRY   -> stringResource(R.string.playback_mode_every_entry)
    PlaybackMode.ONCE          -> stringResource(R.string.playback_mode_once)
    PlaybackMode.LIMITED_COUNT -> stringResource(R.string.playback_mode_limited)
}
