/*
 * Shows a Compose alert dialog that creates a new waypoint or edits an existing one. It collects a
 * name, tour, coordinates, trigger radius, an audio file, playback rules and an optional schedule.
 * Each field lives in remembered state, seeded from the passed waypoint or, for a new point, from
 * the prefilled pin and the tour's playback defaults. Pressing save parses and checks the text
 * fields and sets per-field error flags; only when every check passes does it build a Waypoint and
 * hand it to onConfirm. Two private helpers chain the platform date and time picker dialogs and
 * report the picked values back through callbacks that write the schedule state.
 */
package de.vallerio.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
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
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.data.PlaybackMode
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.Waypoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared by every call; it renders epoch milliseconds in the device's default time zone, the same
 * zone showDateTimePicker builds its timestamps in, so a picked value reads back as the chosen day
 * and time.
 */
private val DISPLAY_DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
private val DISPLAY_TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.GERMAN)

/**
 * Returns an empty string for null; otherwise shows two-digit day, month, hour and minute plus a
 * four-digit year, separated by dots, a space and a colon.
 */
private fun Long?.toDisplayDateString(): String {
    if (this == null) return ""
    return DISPLAY_DATE_FORMAT.format(Date(this))
}

/**
 * Treats the receiver as minutes since midnight, so 605 becomes 10 hours and 5 minutes, shown as
 * "10:05"; null gives an empty string. The callers reach it only through ?. on non-null values, so
 * their ?: fallback supplies the dash instead.
 */
private fun Int?.toDisplayTimeString(): String {
    if (this == null) return ""
    return String.format("%02d:%02d", this / 60, this % 60)
}

/**
 * A null waypoint means create, and then prefillLatLng and tourDefaults seed the fields; a
 * non-null one means edit, and its stored values win. onDismiss serves both the cancel button and
 * the dismiss request, while onConfirm fires only after a successful save; nothing here hides the
 * dialog, so the caller must remove it after onConfirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaypointEditDialog(
    waypoint: Waypoint?,   // null = neuer Punkt
    prefillLatLng: Pair<Double, Double>? = null, // (lat, lng) für neuen Punkt
    availableTourNames: List<String> = emptyList(),
    defaultTourName: String = "Standard",
    tourDefaults: TourPlaybackDefaults = TourPlaybackDefaults(),
    onConfirm: (Waypoint) -> Unit,
    onDismiss: () -> Unit
) {
    // Captured for the picker dialogs and the content resolver, which need an Android Context
    // rather than Compose state.
    val context = LocalContext.current
    // Fixed for the lifetime of this composition; it gates the pin banner, the rules banner, the
    // play-count row and the coordinate overwrite below.
    val isNew = waypoint == null

    // None of these remember calls has a key, so each initial value is computed once; if the
    // caller later passes a different waypoint into the same composition, the fields keep their
    // earlier values.
    var name by remember { mutableStateOf(waypoint?.name ?: "") }
    // Coordinates are held as text so partly typed input survives recomposition; Locale.US with
    // seven decimals keeps the separator a dot regardless of device language, e.g. 48.137154
    // becomes "48.1371540".
    var latStr by remember {
        mutableStateOf(
            when {
                waypoint != null -> String.format(Locale.US, "%.7f", waypoint.latitude)
                prefillLatLng != null -> String.format(Locale.US, "%.7f", prefillLatLng.first)
                else -> ""
            }
        )
    }
    var lngStr by remember {
        mutableStateOf(
            when {
                waypoint != null -> String.format(Locale.US, "%.7f", waypoint.longitude)
                prefillLatLng != null -> String.format(Locale.US, "%.7f", prefillLatLng.second)
                else -> ""
            }
        )
    }
    // The stored radius is truncated to whole meters for the field, so 50.7 shows as "50"; a new
    // point starts at 50. Saving writes back whatever float the text parses to.
    var radiusStr by remember { mutableStateOf(waypoint?.radiusMeters?.toInt()?.toString() ?: "50") }
    var soundUri by remember { mutableStateOf(waypoint?.soundUri ?: "") }
    var soundName by remember { mutableStateOf(waypoint?.soundName ?: "") }
    // A blank tour name, whether from the waypoint or from the default, is replaced by "Standard",
    // the same fallback applied on save.
    val initialTourName = waypoint?.tourName ?: defaultTourName
    var tourName by remember {
        mutableStateOf(initialTourName.ifBlank { "Standard" })
    }
    // Keyed on tourName, so the menu is rebuilt as the user types and an unknown name is appended:
    // available ["A", "B"] with tourName "C" gives ["A", "B", "C"]. With no available tours the
    // list starts from "Standard" alone.
    val selectableTourNames = remember(availableTourNames, tourName) {
        val base = if (availableTourNames.isEmpty()) listOf("Standard") else availableTourNames
        if (tourName in base) base else base + tourName
    }
    var tourDropdownExpanded by remember { mutableStateOf(false) }
    // Only the save button sets these error flags, and each one is cleared when its own field is
    // edited.
    var nameError by remember { mutableStateOf(false) }
    var latError by remember { mutableStateOf(false) }
    var lngError by remember { mutableStateOf(false) }
    var radiusError by remember { mutableStateOf(false) }

    // Regel-Felder – für neue Punkte aus Tour-Vorgaben vorbelegt
    var playbackMode by remember {
        mutableStateOf(
            if (waypoint == null) tourDefaults.playbackMode else waypoint.playbackMode
        )
    }
    // A new point prefills the limit only when the tour default mode is LIMITED_COUNT; an existing
    // point shows its stored limit, or an empty field when that is null, which fails validation if
    // LIMITED_COUNT is then chosen.
    var maxPlayCountStr by remember {
        mutableStateOf(
            when {
                waypoint == null && tourDefaults.playbackMode == PlaybackMode.LIMITED_COUNT ->
                    tourDefaults.maxPlayCount.toString()
                waypoint != null -> waypoint.maxPlayCount?.toString() ?: ""
                else -> ""
            }
        )
    }
    var maxPlayCountError by remember { mutableStateOf(false) }
    // The play count shown for an existing point; the reset button changes only this local copy,
    // and the zero reaches the waypoint only when the user saves.
    var playCountForDisplay by remember { mutableStateOf(waypoint?.playCount ?: 0) }
    // Schedule values stay in state even while the switch is off, so turning it off and on again
    // restores them; they become null only in the saved Waypoint.
    var scheduleEnabled by remember { mutableStateOf(waypoint?.scheduleEnabled ?: false) }
    var scheduleStartAt by remember { mutableStateOf(waypoint?.scheduleStartMillis) }
    var scheduleEndAt by remember { mutableStateOf(waypoint?.scheduleEndMillis) }
    // Daily window bounds are minutes since midnight, e.g. 1320 for 22:00, with null meaning
    // unset.
    var allowedStartMinutes by remember { mutableStateOf(waypoint?.allowedStartMinutes) }
    var allowedEndMinutes by remember { mutableStateOf(waypoint?.allowedEndMinutes) }
    var scheduleRangeError by remember { mutableStateOf(false) }

    // Needed because the remembered latStr and lngStr ignore later changes of prefillLatLng. Keyed
    // on the pair, this reruns whenever the pin moves and overwrites the coordinate text of a new
    // point, replacing anything typed there; for an edited point it does nothing.
    LaunchedEffect(prefillLatLng) {
        if (isNew && prefillLatLng != null) {
            latStr = String.format(Locale.US, "%.7f", prefillLatLng.first)
            lngStr = String.format(Locale.US, "%.7f", prefillLatLng.second)
        }
    }

    // Opens the system document picker; the result arrives through this callback, and a null uri
    // from a cancelled picker leaves the current sound untouched.
    val audioPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // Any exception from taking the persistable read grant is swallowed, so the sound is
            // stored even when the grant could not be kept.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            soundUri = uri.toString()
            // Builds a readable label from the last path segment, cutting after the last slash and
            // then after the last colon: a segment "primary:Music/bell.mp3" yields "bell.mp3".
            // Without a segment, the last 30 characters of the full URI string are used.
            soundName = uri.lastPathSegment
                ?.substringAfterLast('/')
                ?.substringAfterLast(':')
                ?: uri.toString().takeLast(30)
        }
    }

    // A dismiss request calls onDismiss directly, exactly like cancel, so unsaved edits are
    // dropped without asking.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (isNew) R.string.add_waypoint else R.string.edit_waypoint)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Shown only when a new point was started from a map pin, to confirm that its
                // coordinates were filled in.
                if (isNew && prefillLatLng != null) {
                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text(
                            "Pin gesetzt.",
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // Shown for new points when the tour default mode is anything other than
                // EVERY_ENTRY, that is when the prefilled mode is ONCE or LIMITED_COUNT.
                if (isNew && tourDefaults.playbackMode != PlaybackMode.EVERY_ENTRY) {
                    Surface(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text(
                            "Regeln aus der Tour-Vorgabe übernommen.",
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }

                // Editing clears the name error at once; save sets it again when the name is empty
                // or whitespace only, and the saved name is trimmed.
                OutlinedTextField(
                    value = name, onValueChange = { name = it; nameError = false },
                    label = { Text(stringResource(R.string.waypoint_name)) }, singleLine = true,
                    isError = nameError,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = if (nameError) {{ Text(stringResource(R.string.name_required)) }} else null
                )

                Text(
                    stringResource(R.string.tour_section_label),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                // Picking a menu entry replaces the tour text, while typing keeps free text, so a
                // new tour name can be entered here as well as chosen.
                ExposedDropdownMenuBox(
                    expanded = tourDropdownExpanded,
                    onExpandedChange = { tourDropdownExpanded = it }
                ) {
                    OutlinedTextField(
                        value = tourName,
                        onValueChange = { tourName = it },
                        singleLine = true,
                        label = { Text(stringResource(R.string.tour_name_label)) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        trailingIcon = {
                            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                        }
                    )
                    ExposedDropdownMenu(
                        expanded = tourDropdownExpanded,
                        onDismissRequest = { tourDropdownExpanded = false }
                    ) {
                        selectableTourNames.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    tourName = option
                                    tourDropdownExpanded = false
                                },
                                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.tour_name_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                )
                // Koordinaten nebeneinander
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Both fields share the row through equal weights; the decimal keyboard may offer
                // a comma, which save converts to a dot before parsing.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // On save, latitude must parse to a value from -90 to 90 and longitude to one
                    // from -180 to 180; unparsable or out-of-range text marks only the offending
                    // field.
                    OutlinedTextField(
                        value = latStr,
                        onValueChange = { latStr = it; latError = false },
                        label = { Text("Lat") },
                        singleLine = true,
                        isError = latError,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = lngStr,
                        onValueChange = { lngStr = it; lngError = false },
                        label = { Text("Lon") },
                        singleLine = true,
                        isError = lngError,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f)
                    )
                }
                Text(
                    "Dezimalgrad, z. B. 48.137154 · 11.576124",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                )

                // Uses a number keyboard, but the text is parsed as a float after comma-to-dot
                // conversion, so "12,5" is accepted as 12.5 meters; zero or negative values fail.
                OutlinedTextField(
                    value = radiusStr, onValueChange = { radiusStr = it; radiusError = false },
                    label = { Text(stringResource(R.string.waypoint_radius)) }, singleLine = true,
                    isError = radiusError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = if (radiusError) {{ Text(stringResource(R.string.radius_invalid)) }} else null
                )

                // Restricts the picker to audio MIME types; the chosen document comes back through
                // audioPickerLauncher.
                OutlinedButton(
                    onClick = { audioPickerLauncher.launch(arrayOf("audio/*")) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.choose_sound))
                }
                // The label falls back to a hint when no sound is chosen; soundUri is saved as
                // empty in that case.
                if (soundName.isNotBlank()) {
                    Text(soundName, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary, maxLines = 2)
                } else {
                    Text(stringResource(R.string.no_sound_selected), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Wiedergabe-Regeln
                Text(
                    stringResource(R.string.playback_rules_section),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                // Declared inside the content lambda, so this state is remembered at this position
                // of the column and is recreated only if this part leaves the composition.
                var modeDropdownExpanded by remember { mutableStateOf(false) }
                // This when has no else branch, so it must cover every PlaybackMode value; a new
                // mode needs a label here and an entry in the menu list below.
                val modeLabel = when (playbackMode) {
                    PlaybackMode.EVERY_ENTRY -> stringResource(R.string.playback_mode_every_entry)
                    PlaybackMode.ONCE -> stringResource(R.string.playback_mode_once)
                    PlaybackMode.LIMITED_COUNT -> stringResource(R.string.playback_mode_limited)
                }
                ExposedDropdownMenuBox(
                    expanded = modeDropdownExpanded,
                    onExpandedChange = { modeDropdownExpanded = it }
                ) {
                    // Read-only, so the mode changes only through the menu items, which set
                    // playbackMode and close the menu.
                    OutlinedTextField(
                        value = modeLabel,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(stringResource(R.string.playback_mode_label)) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
                    )
                    ExposedDropdownMenu(
                        expanded = modeDropdownExpanded,
                        onDismissRequest = { modeDropdownExpanded = false }
                    ) {
                        listOf(
                            PlaybackMode.EVERY_ENTRY to R.string.playback_mode_every_entry,
                            PlaybackMode.ONCE to R.string.playback_mode_once,
                            PlaybackMode.LIMITED_COUNT to R.string.playback_mode_limited
                        ).forEach { (mode, labelRes) ->
                            DropdownMenuItem(
                                text = { Text(stringResource(labelRes)) },
                                onClick = {
                                    playbackMode = mode
                                    modeDropdownExpanded = false
                                },
                                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                            )
                        }
                    }
                }

                // The limit field appears only in LIMITED_COUNT mode; its text is kept when
                // another mode is chosen and is then ignored on save.
                if (playbackMode == PlaybackMode.LIMITED_COUNT) {
                    OutlinedTextField(
                        value = maxPlayCountStr,
                        onValueChange = { maxPlayCountStr = it; maxPlayCountError = false },
                        label = { Text(stringResource(R.string.playback_max_count_label)) },
                        placeholder = { Text("z. B. 3") },
                        singleLine = true,
                        isError = maxPlayCountError,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = if (maxPlayCountError) {{ Text(stringResource(R.string.playback_max_count_error)) }} else null
                    )
                }

                // Only existing points have a play count to show or reset; new ones are always
                // saved with zero.
                if (!isNew) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            stringResource(R.string.playback_count_info, playCountForDisplay),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        )
                        TextButton(onClick = { playCountForDisplay = 0 }) {
                            Text(stringResource(R.string.playback_count_reset))
                        }
                    }
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Zeitsteuerung
                Text(
                    stringResource(R.string.schedule_section),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        stringResource(R.string.schedule_enabled_label),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch only shows or hides the schedule controls and does not clear
                    // their values.
                    Switch(
                        checked = scheduleEnabled,
                        onCheckedChange = { scheduleEnabled = it }
                    )
                }

                if (scheduleEnabled) {
                    // Date+time range (absolute start/end)
                    Text(stringResource(R.string.schedule_start_label), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opens the date picker and then the time picker, seeded from the current
                        // start or from now if it is unset; a pick clears the range error, so the
                        // error returns only on the next failed save.
                        OutlinedButton(
                            onClick = {
                                showDateTimePicker(context, scheduleStartAt) { selected ->
                                    scheduleStartAt = selected
                                    scheduleRangeError = false
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(scheduleStartAt?.toDisplayDateString() ?: "–") }
                        // Clearing removes the start bound, leaving an open-ended range, which
                        // save accepts.
                        if (scheduleStartAt != null) {
                            TextButton(onClick = { scheduleStartAt = null; scheduleRangeError = false }) { Text(stringResource(R.string.clear)) }
                        }
                    }
                    Text(stringResource(R.string.schedule_end_label), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                showDateTimePicker(context, scheduleEndAt) { selected ->
                                    scheduleEndAt = selected
                                    scheduleRangeError = false
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(scheduleEndAt?.toDisplayDateString() ?: "–") }
                        if (scheduleEndAt != null) {
                            TextButton(onClick = { scheduleEndAt = null; scheduleRangeError = false }) { Text(stringResource(R.string.clear)) }
                        }
                    }
                    // Shown whenever save found the schedule invalid, which includes equal daily
                    // start and end times as well as an end date at or before the start date.
                    if (scheduleRangeError) {
                        Text(
                            stringResource(R.string.schedule_end_before_start_error),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }

                    // Daily allowed time window
                    Text(
                        stringResource(R.string.schedule_daily_label),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The daily bounds come from showTimePicker as minutes since midnight and
                        // are independent of the absolute date range above.
                        OutlinedButton(
                            onClick = {
                                showTimePicker(context, allowedStartMinutes) { selected ->
                                    allowedStartMinutes = selected
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(allowedStartMinutes?.toDisplayTimeString() ?: "–") }
                        if (allowedStartMinutes != null) {
                            TextButton(onClick = { allowedStartMinutes = null }) { Text(stringResource(R.string.clear)) }
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                showTimePicker(context, allowedEndMinutes) { selected ->
                                    allowedEndMinutes = selected
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(allowedEndMinutes?.toDisplayTimeString() ?: "–") }
                        if (allowedEndMinutes != null) {
                            TextButton(onClick = { allowedEndMinutes = null }) { Text(stringResource(R.string.clear)) }
                        }
                    }
                    Text(
                        stringResource(R.string.schedule_daily_midnight_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val lat = latStr.replace(",", ".").toDoubleOrNull()
                val lng = lngStr.replace(",", ".").toDoubleOrNull()
                val radius = radiusStr.replace(",", ".").toFloatOrNull()
                val validName = name.isNotBlank()
                val validLat = lat != null && lat in -90.0..90.0
                val validLng = lng != null && lng in -180.0..180.0
                val validRadius = radius != null && radius > 0f

                // Validate maxPlayCount when LIMITED_COUNT
                val validMaxPlayCount = if (playbackMode == PlaybackMode.LIMITED_COUNT) {
                    // toIntOrNull rejects decimals and empty text, and the limit must be at least
                    // 1, so "0" fails and "3" passes; because this check passed, the later toInt()
                    // on the same string cannot throw.
                    val mpc = maxPlayCountStr.toIntOrNull()
                    mpc != null && mpc >= 1
                } else true

                // Validate schedule time range
                val validSchedule = if (scheduleEnabled) {
                    // Copied into locals because delegated state properties cannot be smart-cast,
                    // and the comparison below needs non-null values.
                    val start = scheduleStartAt
                    val end = scheduleEndAt
                    val dateRangeOk = when {
                        // The end must be strictly later than the start; equal timestamps fail.
                        start != null && end != null -> end > start
                        else -> true  // partial or no range is allowed
                    }
                    // Only identical daily bounds are rejected; a start after the end such as 1320
                    // to 360, i.e. 22:00 to 06:00, passes, so windows across midnight can be
                    // entered.
                    val dailyOk = when {
                        allowedStartMinutes != null && allowedEndMinutes != null ->
                            allowedStartMinutes != allowedEndMinutes
                        else -> true  // partial daily window is allowed
                    }
                    // Both parts must hold. The error flags are then all written in one pass, so a
                    // single press marks every invalid field, and scheduleRangeError is only
                    // raised there, not cleared.
                    dateRangeOk && dailyOk
                } else true

                nameError = !validName; latError = !validLat
                lngError = !validLng; radiusError = !validRadius
                maxPlayCountError = !validMaxPlayCount
                if (!validSchedule) scheduleRangeError = true

                if (validName && validLat && validLng && validRadius && validMaxPlayCount && validSchedule) {
                    // The non-null assertions rely on the valid flags above: the call is only
                    // reached when lat, lng and radius parsed. Decimal commas were turned into
                    // dots before parsing. Existing points keep their id and active flag; new
                    // ones get a random UUID.
                    onConfirm(
                        Waypoint(
                            id = waypoint?.id ?: java.util.UUID.randomUUID().toString(),
                            name = name.trim(),
                            latitude = lat!!, longitude = lng!!,
                            radiusMeters = radius!!,
                            soundUri = soundUri,
                            soundName = soundName,
                            isActive = waypoint?.isActive ?: true,
                            tourName = tourName.trim().ifBlank { "Standard" },
                            playbackMode = playbackMode,
                            maxPlayCount = if (playbackMode == PlaybackMode.LIMITED_COUNT)
                                maxPlayCountStr.toInt() else null,
                            playCount = if (waypoint != null) {
                                // Reset-Button wurde gedrückt (0) oder Zähler übernommen
                                playCountForDisplay
                            } else 0,
                            scheduleEnabled = scheduleEnabled,
                            scheduleStartMillis = if (scheduleEnabled) scheduleStartAt else null,
                            scheduleEndMillis = if (scheduleEnabled) scheduleEndAt else null,
                            allowedStartMinutes = if (scheduleEnabled) allowedStartMinutes else null,
                            allowedEndMinutes = if (scheduleEnabled) allowedEndMinutes else null
                        )
                    )
                }
            }) {
                // When all checks pass, the built Waypoint carries schedule values only if the
                // switch is on, a limit only in LIMITED_COUNT mode, and the trimmed tour name with
                // the "Standard" fallback; otherwise nothing is emitted and the dialog stays open
                // with its error flags set.
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * Chains two platform dialogs: the date picker opens first and, once a date is set, opens a time
 * picker. onPicked runs only after both are confirmed, so cancelling either one leaves the
 * caller's value unchanged.
 */
private fun showDateTimePicker(
    context: Context,
    current: Long?,
    onPicked: (Long) -> Unit
) {
    // Seeds both pickers from current, or from the present moment when current is null.
    val calendar = Calendar.getInstance()
    if (current != null) {
        calendar.timeInMillis = current
    }

    // The month is passed in and received zero-based, matching Calendar.MONTH, so it flows through
    // without adjustment.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    val picked = Calendar.getInstance().apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month)
                        set(Calendar.DAY_OF_MONTH, day)
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    // The result comes from a fresh Calendar in the default time zone with seconds
                    // and milliseconds zeroed, so picking 14:05 yields a timestamp at exactly the
                    // start of that minute.
                    onPicked(picked)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            ).show()
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Shows a 24-hour time picker and reports the choice as minutes since midnight, e.g. 22:30 becomes
 * 22 * 60 + 30 = 1350; cancelling calls nothing.
 */
private fun showTimePicker(
    context: Context,
    currentMinutes: Int?,
    onPicked: (Int) -> Unit
) {
    // An unset value opens the picker at 00:00, while 1350 splits back into hour 22 and minute 30.
    val hour = currentMinutes?.div(60) ?: 0
    val minute = currentMinutes?.rem(60) ?: 0
    TimePickerDialog(
        context,
        { _, h, m -> onPicked(h * 60 + m) },
        hour,
        minute,
        true
    ).show()
}
