/*
 * Shows a Compose dialog where the user picks one of three wake lock modes from radio rows,
 * reading the stored settings once and writing each change back through WakeLockSettingsStore. The
 * dialog keeps its own copy of the settings in Compose state, and the option rows appear only
 * after the first load has finished. Choosing a mode updates that copy at once and then saves it
 * on the IO dispatcher. On the first switch away from NEVER, a second dialog shows a battery hint,
 * and the store records that it was shown.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.data.WakeLockMode
import de.vallerio.data.WakeLockSettings
import de.vallerio.data.WakeLockSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog to configure wake lock mode for screen stay-on behavior.
 *
 * Options:
 * - Never
 * - While tour active
 * - Only while app in foreground
 *
 * First time user switches from Never to another mode: shows one-time info about battery usage.
 */
@Composable
fun WakeLockSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store for the life of this composition, and applicationContext ties the
    // store to the application rather than to the activity.
    val store = remember { WakeLockSettingsStore(context.applicationContext) }
    // The scope is remembered so every click uses the same one; its coroutines resume on the main
    // thread, where the Compose state below is written.
    val scope = remember { CoroutineScope(Dispatchers.Main) }
    // This default is never shown as a choice, because the options stay hidden until loaded
    // becomes true.
    var settings by remember { mutableStateOf(WakeLockSettings()) }
    var loaded by remember { mutableStateOf(false) }
    var showBatteryHint by remember { mutableStateOf(false) }

    // Load initial settings
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once when the dialog enters composition, not on each
        // recomposition.
        settings = store.currentSettings()
        loaded = true
    }

    /**
     * Handle wake lock mode selection and check if one-time battery hint should be shown.
     */
    fun selectMode(newMode: WakeLockMode) {
        // Picking the mode that is already selected returns here, so nothing is written and the
        // hint check is skipped.
        if (newMode == settings.mode) return // No change

        // oldMode is taken before the copy, because by the time the coroutine checks for the hint,
        // settings already holds newMode.
        val oldMode = settings.mode
        // Updating state first moves the radio selection at once, before the store write finishes.
        settings = settings.copy(mode = newMode)

        scope.launch {
            withContext(Dispatchers.IO) {
                store.setMode(newMode)
            }

            // Show battery hint on first switch away from NEVER
            if (newMode != WakeLockMode.NEVER && oldMode == WakeLockMode.NEVER && !settings.batteryHintShown) {
                showBatteryHint = true
                withContext(Dispatchers.IO) {
                    store.markBatteryHintShown()
                }
                // Setting the flag in the local copy as well means that going back to NEVER and
                // out again in this dialog shows no second hint.
                settings = settings.copy(batteryHintShown = true)
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.ok))
            }
        },
        title = {
            Text(stringResource(R.string.wake_lock_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Description
                Text(
                    text = stringResource(R.string.wake_lock_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Hiding the rows until the load ends means a click cannot overwrite the stored
                // mode based on the default settings.
                if (loaded) {
                    WakeLockOption(
                        text = stringResource(R.string.wake_lock_mode_never),
                        selected = settings.mode == WakeLockMode.NEVER,
                        onClick = {
                            selectMode(WakeLockMode.NEVER)
                        }
                    )

                    WakeLockOption(
                        text = stringResource(R.string.wake_lock_mode_active_tour),
                        selected = settings.mode == WakeLockMode.ACTIVE_TOUR,
                        onClick = {
                            selectMode(WakeLockMode.ACTIVE_TOUR)
                        }
                    )

                    WakeLockOption(
                        text = stringResource(R.string.wake_lock_mode_foreground),
                        selected = settings.mode == WakeLockMode.APP_FOREGROUND,
                        onClick = {
                            selectMode(WakeLockMode.APP_FOREGROUND)
                        }
                    )
                }
            }
        }
    )

    // One-time battery hint dialog
    if (showBatteryHint) {
        // This dialog is drawn on top of the settings dialog; closing it only clears
        // showBatteryHint, so the settings dialog stays open.
        AlertDialog(
            onDismissRequest = { showBatteryHint = false },
            confirmButton = {
                TextButton(onClick = { showBatteryHint = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = {
                Text(stringResource(R.string.wake_lock_battery_hint_title))
            },
            text = {
                Text(stringResource(R.string.wake_lock_battery_hint_msg))
            }
        )
    }
}

/**
 * Single option row in the wake lock mode selector.
 */
@Composable
private fun WakeLockOption(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // selectable on the whole row makes the label clickable too, and the RadioButton gets the same
    // onClick, so both targets call the same handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                onClick = onClick
            )
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
