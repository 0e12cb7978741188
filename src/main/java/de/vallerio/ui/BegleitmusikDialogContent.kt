/*
 * Builds the background-music settings form for one tour and turns every user action into writes
 * on state objects handed in by the caller, so the caller sees each result by reading those
 * states. The source choice switches between two editors. One is a local playlist, whose entries
 * arrive through the caller's file launcher or library-picker flag and can only be removed here.
 * The other is an ordered stream list with reordering, removal, duplicate checks on trimmed URLs
 * and one editor that works in both add and edit mode. The editor's mode is worked out again on
 * every composition from editingStreamIndex, so the edit, remove, save and cancel handlers must
 * keep that index and the two input fields in step with the list. Below the sources come the
 * behaviour choices with their dependent sliders, the auto-start switch and test buttons that call
 * into the view model and its player.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.viewmodel.WaypointViewModel

/**
 * Renders the background-music settings for one tour as a composable function value, so an
 * instance can be passed wherever a content lambda is expected. All editable values are
 * MutableState objects owned by the caller. This class only reads and writes them, and remembers
 * nothing itself except the scroll position. editingStreamIndex uses -1, or any value outside the
 * stream list's indices, to mean that no row is being edited.
 */
internal class BegleitmusikDialogContent(
    private val tourName: String,
    private val newStreamName: MutableState<String>,
    private val newStreamUrl: MutableState<String>,
    private val behavior: MutableState<de.vallerio.data.WaypointMusicBehavior>,
    private val fadeDurationMs: MutableState<Long>,
    private val duckVolume: MutableState<Float>,
    private val enabled: MutableState<Boolean>,
    private val sourceType: MutableState<de.vallerio.data.MusicSourceType>,
    private val localPlaylist: MutableState<List<de.vallerio.data.PlaylistItem>>,
    private val audioLibrary: androidx.compose.runtime.State<List<de.vallerio.data.PlaylistItem>>,
    private val multiPickLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, List<android.net.Uri>>,
    private val showLibraryPicker: MutableState<Boolean>,
    private val shuffle: MutableState<Boolean>,
    private val streamPlaylist: MutableState<List<de.vallerio.data.StreamEntry>>,
    private val editingStreamIndex: MutableState<Int>,
    private val newStreamError: MutableState<String>,
    private val streamUrlError: MutableState<String>,
    private val context: android.content.Context,
    private val autoStartAfterWaypoint: MutableState<Boolean>,
    private val viewModel: WaypointViewModel,
    private val musicPlaying: androidx.compose.runtime.State<Boolean>
) : @Composable () -> Unit {
    /**
     * The whole form scrolls as one column. Everything after the enable switch is composed only
     * while music is enabled.
     */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        // Hauptspalte mit gleichmäßigem Abstand
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tour-Name anzeigen
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.music_for_tour, tourName),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Musik aktiviert / deaktiviert
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the width the switch does not need, so the switch
                // always sits at the right edge of the row.
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.music_enable),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f)
                )
                // Flipping the switch only writes enabled. The if block below reads the same
                // state, so the change recomposes the form and shows or hides every setting after
                // the divider.
                Switch(
                    checked = enabled.value,
                    onCheckedChange = { enabled.value = it }
                )
            }

            // This divider is outside the enabled check. It stays visible under the switch even
            // while all other settings are hidden.
            HorizontalDivider()

            // Hiding these controls does not reset their values. Turning music back on shows the
            // previous settings.
            if (enabled.value) {
                // Quellen-Typ
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.music_source_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                // The two chips act as single choice, because each click assigns the source type.
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Whether the chip looks selected is read from sourceType on each composition,
                    // never stored locally. A change made to the same state elsewhere is therefore
                    // reflected here on the next composition.
                    FilterChip(
                        selected = sourceType.value == de.vallerio.data.MusicSourceType.LOCAL_PLAYLIST,
                        onClick = {
                            sourceType.value = de.vallerio.data.MusicSourceType.LOCAL_PLAYLIST
                        },
                        label = {
                            Text(androidx.compose.ui.res.stringResource(R.string.music_source_local))
                        },
                        leadingIcon = if (sourceType.value == de.vallerio.data.MusicSourceType.LOCAL_PLAYLIST) {
                            {
                                // The 16 dp icon exists only while this chip is selected, so it
                                // marks the current choice next to the label. It has no content
                                // description, because the label already names the option.
                                Icon(
                                    imageVector = Icons.Default.AudioFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        } else {
                            // A null icon removes the leading slot from the unselected chip.
                            null
                        }
                    )
                    // Mirrors the local chip. Clicking the chip that is already selected writes
                    // the same value again and changes nothing on screen.
                    FilterChip(
                        selected = sourceType.value == de.vallerio.data.MusicSourceType.STREAM_URL,
                        onClick = {
                            sourceType.value = de.vallerio.data.MusicSourceType.STREAM_URL
                        },
                        label = {
                            Text(androidx.compose.ui.res.stringResource(R.string.music_source_stream))
                        },
                        leadingIcon = if (sourceType.value == de.vallerio.data.MusicSourceType.STREAM_URL) {
                            {
                                // The radio icon also appears on every stream row and in both
                                // editor fields, which visually ties this chip to the stream
                                // controls below.
                                Icon(
                                    imageVector = Icons.Default.Radio,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        } else {
                            null
                        }
                    )
                }

                // Any other source type shows no source-specific controls.
                when (sourceType.value) {
                    // In this branch only removal edits localPlaylist directly. Adding goes out
                    // through the launcher or the library flag, and the caller is expected to
                    // write the new items back into localPlaylist.
                    de.vallerio.data.MusicSourceType.LOCAL_PLAYLIST -> {
                        // Playlist anzeigen
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.music_playlist_label),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // The empty-list hint changes depending on whether the audio library has
                        // items that could be added.
                        if (localPlaylist.value.isEmpty()) {
                            // Example: with an empty playlist and three library items, the text
                            // uses music_playlist_empty_with_library. With an empty library it
                            // uses music_playlist_empty. Alpha 0.6 dims the hint so it does not
                            // read like a list entry.
                            Text(
                                text = if (audioLibrary.value.isEmpty())
                                    androidx.compose.ui.res.stringResource(R.string.music_playlist_empty)
                                else
                                    androidx.compose.ui.res.stringResource(R.string.music_playlist_empty_with_library),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        } else {
                            // Each row removes by its position, which is valid because every
                            // change triggers a new composition with fresh indices.
                            localPlaylist.value.forEachIndexed { index, item ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon is decorative and has no content description, so
                                    // accessibility services read only the file name and the
                                    // remove button of each row.
                                    Icon(
                                        imageVector = Icons.Default.AudioFile,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    // A fixed 6 dp gap separates the icon from the name, the same
                                    // gap the stream rows use.
                                    Spacer(Modifier.width(6.dp))
                                    // Limiting the name to one line with an ellipsis keeps every
                                    // row the same height. A long file name is shortened instead
                                    // of pushing the 32 dp remove button out of the row.
                                    Text(
                                        text = item.displayName,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                    )
                                    // Aus Playlist entfernen
                                    IconButton(
                                        onClick = {
                                            // Neue Kopie, nicht in-place mutieren
                                            val updated = localPlaylist.value
                                                .toMutableList()
                                            updated.removeAt(index)
                                            localPlaylist.value = updated
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        // This icon carries the only content description in the
                                        // row, so the remove action can be announced. The 14 dp
                                        // icon sits inside a 32 dp button, which keeps the touch
                                        // target larger than the glyph.
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = androidx.compose.ui.res.stringResource(
                                                R.string.music_playlist_remove
                                            ),
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                }
                            }
                        }

                        // Von lokaler Datei hinzufügen
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Asks for any audio MIME type. The chosen URIs are delivered to the
                            // caller's launcher callback, not handled in this class.
                            OutlinedButton(
                                onClick = {
                                    multiPickLauncher.launch(arrayOf("audio/*"))
                                }
                            ) {
                                // The icon is decorative. The button is announced by its text
                                // label, which follows after a 4 dp spacer.
                                Icon(
                                    Icons.Default.AudioFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                // A 4 dp gap between icon and label. Every icon-and-text button in
                                // this form uses the same spacing.
                                Spacer(Modifier.width(4.dp))
                                // The label comes from music_playlist_add and names the action of
                                // picking audio files from the device.
                                Text(
                                    androidx.compose.ui.res.stringResource(
                                        R.string.music_playlist_add
                                    )
                                )
                            }

                            // Aus Bibliothek hinzufügen (nur wenn vorhanden)
                            if (audioLibrary.value.isNotEmpty()) {
                                // Only sets a flag. The caller owns and shows the library picker.
                                OutlinedButton(
                                    onClick = {
                                        showLibraryPicker.value = true
                                    }
                                ) {
                                    // The library icon tells this button apart from the file
                                    // button beside it. FlowRow moves it to a second line when
                                    // both do not fit in one row.
                                    Icon(
                                        Icons.Default.LibraryMusic,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp)
                                    )
                                    // Same 4 dp icon-to-label gap as the file button.
                                    Spacer(Modifier.width(4.dp))
                                    Text(androidx.compose.ui.res.stringResource(R.string.music_playlist_pick_from_library))
                                }
                            }
                        }

                        // The local shuffle row is shown whatever the playlist length, even with
                        // zero or one item. The stream branch shows its shuffle row only for two
                        // or more streams.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The label takes the remaining width, so this switch lines up at the
                            // right edge like the other switches in the form.
                            Text(
                                text = androidx.compose.ui.res.stringResource(R.string.music_shuffle),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // This is the same shuffle state the stream section uses, so switching
                            // the source type keeps the setting.
                            Switch(
                                checked = shuffle.value,
                                onCheckedChange = { shuffle.value = it }
                            )
                        }
                    }

                    // The stream branch composes, top to bottom, the ordered list with per-row
                    // controls, the shared error line, the add or edit editor, the optional
                    // shuffle row and a fixed note.
                    de.vallerio.data.MusicSourceType.STREAM_URL -> {
                        // Stream-Playlist anzeigen
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.music_stream_playlist_label),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // An empty stream list shows a hint. The editor below still lets the first
                        // entry be added.
                        if (streamPlaylist.value.isEmpty()) {
                            // Uses the same dimmed bodySmall style as the local empty hint, so
                            // both empty states look alike.
                            Text(
                                text = androidx.compose.ui.res.stringResource(R.string.music_stream_playlist_empty),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        } else {
                            // Rows are shown in list order. Up, down, edit and remove all act on
                            // this index.
                            streamPlaylist.value.forEachIndexed { index, entry ->
                                val displayName = when {
                                    // A blank title falls back to the URL, so a row always has
                                    // visible text.
                                    entry.name.isNotBlank() -> entry.name
                                    else -> entry.url
                                }
                                // Each row holds an icon, a text column and four 32 dp buttons in
                                // a fixed order: up, down, edit, remove. All four capture this
                                // composition's index.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A decorative icon with no content description, as in the
                                    // local rows.
                                    Icon(
                                        imageVector = Icons.Default.Radio,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    // Same 6 dp icon gap as the local playlist rows.
                                    Spacer(Modifier.width(6.dp))

                                    // weight(1f) lets the text column take whatever width the icon
                                    // and four buttons leave, so the buttons never shrink and long
                                    // texts are shortened with an ellipsis.
                                    Column(
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        // Example: an entry with name "Jazz" and url u shows
                                        // "Jazz" here with u below it. An entry with a blank name
                                        // shows u here and has no second line.
                                        Text(
                                            text = displayName,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                        )
                                        // The URL gets its own second line only when a title
                                        // exists. Otherwise the first line already shows it.
                                        if (entry.name.isNotBlank() && entry.url.isNotBlank()) {
                                            // The URL line uses the smaller labelSmall style at
                                            // alpha 0.55, so it reads as secondary to the title
                                            // above.
                                            Text(
                                                text = entry.url,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                                                maxLines = 1,
                                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                            )
                                        }
                                    }

                                    // Hoch bewegen
                                    IconButton(
                                        onClick = {
                                            if (index > 0) {
                                                // Swaps the row with the one above it in a fresh
                                                // list. The index > 0 check repeats the enabled rule
                                                // because the handler reads the list at click time.
                                                val updated =
                                                    streamPlaylist.value.toMutableList()
                                                // Trace for [A, B, C] with index 2: tmp holds B,
                                                // slot 1 takes C, slot 2 takes B, and the result is
                                                // [A, C, B].
                                                val tmp = updated[index - 1]
                                                updated[index - 1] = updated[index]
                                                updated[index] = tmp
                                                // Assigning the new list recomposes the rows in
                                                // their new order, and every button then captures
                                                // its new index.
                                                streamPlaylist.value = updated
                                            }
                                        },
                                        modifier = Modifier.size(32.dp),
                                        enabled = index > 0
                                    ) {
                                        // The up button is disabled on the first row, which greys
                                        // out this arrow.
                                        Icon(
                                            Icons.Default.KeyboardArrowUp,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }

                                    // Runter bewegen
                                    IconButton(
                                        onClick = {
                                            if (index < streamPlaylist.value.size - 1) {
                                                // Swaps the row with the one below it. The last row
                                                // has no successor, so the bound is re-checked
                                                // against the list as it is at click time.
                                                val updated =
                                                    streamPlaylist.value.toMutableList()
                                                // Trace for [A, B, C] with index 0: tmp holds B,
                                                // slot 1 takes A, slot 0 takes B, and the result is
                                                // [B, A, C].
                                                val tmp = updated[index + 1]
                                                updated[index + 1] = updated[index]
                                                updated[index] = tmp
                                                // As with moving up, the list is replaced rather
                                                // than changed in place, so the state notices the
                                                // change.
                                                streamPlaylist.value = updated
                                            }
                                        },
                                        modifier = Modifier.size(32.dp),
                                        enabled = index < streamPlaylist.value.size - 1
                                    ) {
                                        // The down button is disabled on the last row, and for the
                                        // single row of a one-item list.
                                        Icon(
                                            Icons.Default.KeyboardArrowDown,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }

                                    // Bearbeiten-Button
                                    IconButton(
                                        onClick = {
                                            editingStreamIndex.value = index
                                            newStreamName.value = entry.name
                                            newStreamUrl.value = entry.url
                                            newStreamError.value = ""
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        // A click on this button loads the entry's stored name and
                                        // URL into the editor, untrimmed, and clears the field
                                        // error. The index now lies inside the list's indices, so
                                        // the next composition switches the editor to edit mode
                                        // with Save and Cancel.
                                        Icon(
                                            Icons.Default.Edit,
                                            contentDescription = androidx.compose.ui.res.stringResource(
                                                R.string.music_stream_edit
                                            ),
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }

                                    // Aus Playlist entfernen
                                    IconButton(
                                        onClick = {
                                            val updated =
                                                streamPlaylist.value.toMutableList()
                                            updated.removeAt(index)
                                            streamPlaylist.value = updated

                                            // Falls diese Zeile gerade bearbeitet wird, Editor zurücksetzen
                                            if (editingStreamIndex.value == index) {
                                                // The edited row itself was removed, so the editor
                                                // returns to add mode and its fields are cleared.
                                                // Otherwise Save would overwrite whichever entry
                                                // moved into that slot.
                                                editingStreamIndex.value = -1
                                                newStreamName.value = ""
                                                newStreamUrl.value = ""
                                                // Only the field error under the URL input is
                                                // cleared here. A message in streamUrlError above
                                                // the editor is left in place.
                                                newStreamError.value = ""
                                            } else if (editingStreamIndex.value > index) {
                                                // Removing a row above the edited one shifts it up
                                                // by one. For example, if row 3 is being edited and
                                                // row 1 is deleted, the same entry is now at index
                                                // 2. Without this step the editor would save into
                                                // the wrong row.
                                                editingStreamIndex.value--
                                            }
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        // The remove icon has its own description,
                                        // music_stream_remove, separate from the one used by the
                                        // local playlist.
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = androidx.compose.ui.res.stringResource(
                                                R.string.music_stream_remove
                                            ),
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                }
                            }
                        }

                        // Fehleranzeige für Validierung (z.B. doppelter Link)
                        if (streamUrlError.value.isNotBlank()) {
                            // streamUrlError is set by the duplicate checks in Save and Add and by
                            // an empty paste. Successful Save, Add and paste clear it, and Remove
                            // and Cancel do not touch it.
                            Text(
                                text = streamUrlError.value,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }

                        // Editor: Titel + URL bearbeiten / neu anlegen
                        run {
                            // A stale index left over from a shorter list fails this check just
                            // like -1, so the editor falls back to add mode. The Save branch below
                            // reads list[i] and is reachable only while this is true.
                            val editing =
                                editingStreamIndex.value in streamPlaylist.value.indices
                            // The heading follows the editing flag computed above, so it switches
                            // between the edit and add labels in the same composition as the
                            // buttons below.
                            Text(
                                text = if (editing) androidx.compose.ui.res.stringResource(R.string.music_stream_edit_section_label) else androidx.compose.ui.res.stringResource(
                                    R.string.music_stream_add_section_label
                                ),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary
                            )

                            // The name field writes raw text, whitespace included. It is trimmed
                            // only when Save or Add reads it, and typing here does not clear any
                            // error.
                            OutlinedTextField(
                                value = newStreamName.value,
                                onValueChange = { newStreamName.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(androidx.compose.ui.res.stringResource(R.string.music_stream_name_label))
                                },
                                placeholder = {
                                    Text(androidx.compose.ui.res.stringResource(R.string.music_stream_name_placeholder))
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Radio,
                                        contentDescription = null
                                    )
                                },
                                singleLine = true
                            )

                            // Typing clears only the error shown under this field. The separate
                            // streamUrlError above the editor is left as it is.
                            OutlinedTextField(
                                value = newStreamUrl.value,
                                onValueChange = { url ->
                                    newStreamUrl.value = url
                                    newStreamError.value = ""
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(androidx.compose.ui.res.stringResource(R.string.music_stream_url_label))
                                },
                                placeholder = {
                                    Text(androidx.compose.ui.res.stringResource(R.string.music_stream_url_hint))
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Radio,
                                        contentDescription = null
                                    )
                                },
                                supportingText = {
                                    if (newStreamError.value.isNotBlank()) {
                                        // The message is composed only when the error is
                                        // non-blank, the same test that drives isError. The red
                                        // outline and the text therefore always appear together.
                                        Text(newStreamError.value)
                                    }
                                },
                                singleLine = true,
                                isError = newStreamError.value.isNotBlank()
                            )

                            // Aktionen für den Editor selbst
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // These are trimmed once per composition. The Save click handler
                                // uses them, so surrounding whitespace never reaches the stored
                                // entry or the duplicate check.
                                val url = newStreamUrl.value.trim()
                                // Example: "  Jazz " becomes "Jazz". An all-space name becomes
                                // empty, and Save then stores the URL as the name through ifBlank.
                                val name = newStreamName.value.trim()

                                // Edit mode offers Save and Cancel. Add mode offers Paste and Add.
                                if (editing) {
                                    // Enabled only when the trimmed URL has content. A
                                    // whitespace-only URL cannot be saved.
                                    Button(
                                        enabled = url.isNotBlank(),
                                        onClick = {
                                            val list = streamPlaylist.value.toMutableList()
                                            val i = editingStreamIndex.value

                                            // Duplikate prüfen (bei beliebigem Index)
                                            val duplicateIndex = list
                                                .indexOfFirst { it.url == url }
                                            val isDuplicate =
                                                duplicateIndex != -1 && duplicateIndex != i

                                            if (isDuplicate) {
                                                // A different row already holds this trimmed URL.
                                                // The row being edited is excluded, so saving with
                                                // an unchanged URL passes. URLs are compared as
                                                // exact strings, so a difference in case or a
                                                // trailing slash counts as distinct. The list is
                                                // left untouched.
                                                streamUrlError.value =
                                                    context.getString(R.string.music_stream_duplicate_url)
                                            } else {
                                                // copy keeps every other field of the edited entry.
                                                // A blank title falls back to the URL, so the stored
                                                // name is never blank on this path.
                                                val entry = list[i].copy(
                                                    name = name.ifBlank { url },
                                                    url = url
                                                )
                                                // The change is written into a fresh copy, and the
                                                // copy is then assigned to the state. Observers see
                                                // a new list instead of an in-place mutation.
                                                list[i] = entry
                                                // list is the copy made at the start of this
                                                // handler, so the state receives a new list object
                                                // with the edited slot replaced.
                                                streamPlaylist.value = list

                                                // Saving ends editing and empties both inputs. The
                                                // next composition shows the add form, with no
                                                // earlier duplicate warning.
                                                editingStreamIndex.value = -1
                                                newStreamName.value = ""
                                                newStreamUrl.value = ""
                                                // This path clears streamUrlError but leaves
                                                // newStreamError as it is.
                                                streamUrlError.value = ""
                                            }
                                        }
                                    ) {
                                        // The check icon is decorative. The button is announced by
                                        // the music_stream_save_entry label after the spacer.
                                        Icon(
                                            Icons.Default.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        Text(
                                            androidx.compose.ui.res.stringResource(
                                                R.string.music_stream_save_entry
                                            )
                                        )
                                    }

                                    // Cancel discards the editor input without touching the stream
                                    // list.
                                    OutlinedButton(
                                        onClick = {
                                            editingStreamIndex.value = -1
                                            newStreamName.value = ""
                                            newStreamUrl.value = ""
                                            newStreamError.value = ""
                                        }
                                    ) {
                                        // The close icon is decorative. The button is announced by
                                        // the shared cancel string.
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        // Uses the general cancel string rather than a
                                        // music-specific one.
                                        Text(
                                            androidx.compose.ui.res.stringResource(
                                                R.string.cancel
                                            )
                                        )
                                    }
                                } else {
                                    // Link aus Zwischenablage einfügen (nur wenn der Editor leer ist)
                                    OutlinedButton(
                                        enabled = newStreamUrl.value.isBlank(),
                                        onClick = {
                                            val clipboard = context.getSystemService(
                                                android.content.Context.CLIPBOARD_SERVICE
                                            ) as android.content.ClipboardManager
                                            val clip = clipboard.primaryClip
                                            val pasted = clip
                                                ?.getItemAt(0)
                                                ?.text
                                                ?.toString()
                                                ?.trim()

                                            if (!pasted.isNullOrBlank()) {
                                                // The first clip item is converted to text and
                                                // trimmed. Its content is not checked for being a
                                                // URL before it goes into the field.
                                                newStreamUrl.value = pasted
                                                // A successful paste removes any earlier duplicate
                                                // or empty-clipboard message. The field error
                                                // newStreamError is not touched here.
                                                streamUrlError.value = ""
                                            } else {
                                                // Reached when the clipboard is empty or its first
                                                // item has no text. The URL field keeps its blank
                                                // value.
                                                streamUrlError.value = context.getString(
                                                    R.string.music_stream_clipboard_empty
                                                )
                                            }
                                        }
                                    ) {
                                        // The paste icon is decorative. The text label after it is
                                        // what gets announced.
                                        Icon(
                                            Icons.Default.ContentPaste,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        // The label comes from music_stream_paste_url. The button
                                        // is disabled once the URL field holds any non-blank text.
                                        Text(
                                            androidx.compose.ui.res.stringResource(
                                                R.string.music_stream_paste_url
                                            )
                                        )
                                    }

                                    // isNotBlank ignores whitespace, so this matches the trimmed
                                    // check the click handler relies on.
                                    Button(
                                        enabled = newStreamUrl.value.isNotBlank(),
                                        onClick = {
                                            val url = newStreamUrl.value.trim()
                                            val name = newStreamName.value.trim()

                                            // Neuanlage: gleiche URL nicht doppelt übernehmen
                                            val duplicateExists =
                                                streamPlaylist.value.any { it.url == url }

                                            if (duplicateExists) {
                                                // A new entry is rejected when any existing row has
                                                // exactly the same trimmed URL. Both inputs keep
                                                // their values so the user can correct them.
                                                streamUrlError.value =
                                                    context.getString(R.string.music_stream_duplicate_url)
                                            } else {
                                                // Only url and name are set here. A blank title
                                                // falls back to the URL, the same rule as when
                                                // saving an edit.
                                                val entry = de.vallerio.data.StreamEntry(
                                                    url = url,
                                                    name = name.ifBlank { url }
                                                )
                                                // Appends at the end by building a new list, so the
                                                // order of existing rows is unchanged.
                                                streamPlaylist.value =
                                                    streamPlaylist.value + entry
                                                // Clears the inputs and any earlier duplicate
                                                // warning for the next entry. The editor stays in
                                                // add mode.
                                                newStreamName.value = ""
                                                newStreamUrl.value = ""
                                                streamUrlError.value = ""
                                            }
                                        }
                                    ) {
                                        // The add icon is decorative, like the other editor button
                                        // icons.
                                        Icon(
                                            Icons.Default.Add,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        // The label comes from music_stream_add_entry and appears
                                        // only in add mode, in place of the Save label.
                                        Text(
                                            androidx.compose.ui.res.stringResource(
                                                R.string.music_stream_add_entry
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // Shuffle-Schalter nur, wenn mehrere Streams vorhanden sind
                        if (streamPlaylist.value.size > 1) {
                            // The stream shuffle switch appears only with two or more streams. The
                            // shuffle value persists while it is hidden.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Reuses the music_shuffle label of the local section, since both
                                // switches write the same shuffle state.
                                Text(
                                    text = androidx.compose.ui.res.stringResource(R.string.music_shuffle),
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f)
                                )
                                // Example: with one stream this switch is not composed, yet a true
                                // value set earlier stays stored and shows again once a second
                                // stream is added.
                                Switch(
                                    checked = shuffle.value,
                                    onCheckedChange = { shuffle.value = it }
                                )
                            }
                        }

                        // Hinweis zu Online-Streams
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            // The note is composed whenever the stream source is selected,
                            // whatever the list holds. Its secondaryContainer surface sets it
                            // apart from the controls.
                            Text(
                                text = "Hinweis: Online-Streams laufen im Hintergrund weiter.",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                    }

                    else -> {}
                }

                // Separates the source-specific section from the behaviour choices, which are
                // shown for every source type.
                HorizontalDivider()

                // Verhalten
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.music_behavior_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )

                // Each option assigns one enum value, so exactly one behaviour is selected at a
                // time.
                BehaviorOption(
                    selected = behavior.value == de.vallerio.data.WaypointMusicBehavior.PAUSE_RESUME,
                    title = androidx.compose.ui.res.stringResource(R.string.music_behavior_pause_resume),
                    description = androidx.compose.ui.res.stringResource(R.string.music_behavior_pause_resume_desc),
                    onClick = {
                        behavior.value = de.vallerio.data.WaypointMusicBehavior.PAUSE_RESUME
                    }
                )
                // Choosing fade reveals the fade-duration slider below.
                BehaviorOption(
                    selected = behavior.value == de.vallerio.data.WaypointMusicBehavior.FADE_OUT_IN,
                    title = androidx.compose.ui.res.stringResource(R.string.music_behavior_fade),
                    description = androidx.compose.ui.res.stringResource(R.string.music_behavior_fade_desc),
                    onClick = {
                        behavior.value = de.vallerio.data.WaypointMusicBehavior.FADE_OUT_IN
                    }
                )
                // Choosing duck reveals both the fade-duration slider and the duck-volume slider.
                BehaviorOption(
                    selected = behavior.value == de.vallerio.data.WaypointMusicBehavior.DUCK_UNDERLAY,
                    title = androidx.compose.ui.res.stringResource(R.string.music_behavior_duck),
                    description = androidx.compose.ui.res.stringResource(R.string.music_behavior_duck_desc),
                    onClick = {
                        behavior.value = de.vallerio.data.WaypointMusicBehavior.DUCK_UNDERLAY
                    }
                )
                // Like pause and resume, this choice shows no fine-tuning controls. fadeDurationMs
                // and duckVolume keep their values while hidden.
                BehaviorOption(
                    selected = behavior.value == de.vallerio.data.WaypointMusicBehavior.CONTINUE_UNDERLAY,
                    title = androidx.compose.ui.res.stringResource(R.string.music_behavior_continue),
                    description = androidx.compose.ui.res.stringResource(R.string.music_behavior_continue_desc),
                    onClick = {
                        behavior.value =
                            de.vallerio.data.WaypointMusicBehavior.CONTINUE_UNDERLAY
                    }
                )

                // Feintuning abhängig vom Verhalten
                if (behavior.value == de.vallerio.data.WaypointMusicBehavior.FADE_OUT_IN || behavior.value == de.vallerio.data.WaypointMusicBehavior.DUCK_UNDERLAY
                ) {
                    // Fade duration applies to both fade and duck. Duck additionally gets a volume
                    // slider below.
                    HorizontalDivider()
                    // The label shows the stored millisecond value. After a slider move it is
                    // always a truncated stop value.
                    Text(
                        text = androidx.compose.ui.res.stringResource(
                            R.string.music_fade_duration_label,
                            fadeDurationMs.value
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // steps = 11 gives 13 stops, spaced (4000 − 300) / 12 ≈ 308.3 ms apart. toLong
                    // truncates, so the second stop stores 608, not 608.33.
                    Slider(
                        value = fadeDurationMs.value.toFloat(),
                        onValueChange = { value ->
                            fadeDurationMs.value = value.toLong()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 300f..4000f,
                        steps = 11
                    )
                }
                // The volume level is used only by the duck behaviour.
                if (behavior.value == de.vallerio.data.WaypointMusicBehavior.DUCK_UNDERLAY) {
                    // The label shows the volume as a truncated percentage. For example, 0.05
                    // shows as 5, 0.5 as 50, and 0.127 as 12.
                    Text(
                        text = androidx.compose.ui.res.stringResource(
                            R.string.music_duck_volume_label,
                            (duckVolume.value * 100).toInt()
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // A continuous slider with no steps, limited to between 5% and 50% volume.
                    Slider(
                        value = duckVolume.value,
                        onValueChange = { value ->
                            duckVolume.value = value
                        },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0.05f..0.5f
                    )
                }

                // Separates the behaviour settings from the auto-start option. It is composed
                // whichever behaviour is chosen.
                HorizontalDivider()

                // Auto-Start nach Waypoint-Audio
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column lets the two-line label wrap within the width the switch
                    // leaves, instead of pushing the switch out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // Medium weight marks this line as the title of the option.
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.music_autostart_label),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium
                        )
                        // The description is dimmed to alpha 0.6, the same secondary style the
                        // behaviour descriptions use.
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.music_autostart_desc),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                    // Writes straight to the caller's state. Nothing here acts on the change
                    // immediately.
                    Switch(
                        checked = autoStartAfterWaypoint.value,
                        onCheckedChange = { autoStartAfterWaypoint.value = it }
                    )
                }

                // Separates the settings from the test controls at the bottom of the form.
                HorizontalDivider()

                // Testbereich
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.music_test_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                // Top alignment lines up the larger filled play button and the plain icon buttons
                // by their top edges.
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Toggles playback through the view model. The icon follows musicPlaying,
                    // which the caller supplies, rather than local state.
                    FilledIconButton(
                        onClick = {
                            viewModel.toggleMusicPlayback()
                        },
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        // While playing, the button shows Pause. Otherwise it shows Play.
                        if (musicPlaying.value) {
                            // The content description changes along with the icon, so
                            // accessibility services announce the action a click will take.
                            Icon(
                                imageVector = Icons.Default.Pause,
                                contentDescription = androidx.compose.ui.res.stringResource(
                                    R.string.music_pause
                                )
                            )
                        } else {
                            // Shown whenever musicPlaying is false, including before any playback
                            // has started.
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = androidx.compose.ui.res.stringResource(
                                    R.string.music_play
                                )
                            )
                        }
                    }
                    // Stop goes through the view model, like the toggle.
                    IconButton(onClick = {
                        viewModel.stopMusicPlayback()
                    }) {
                        // Stop keeps one fixed icon and description, whatever the playback state.
                        Icon(
                            imageVector = Icons.Default.Stop,
                            contentDescription = androidx.compose.ui.res.stringResource(
                                R.string.music_test_stop
                            )
                        )
                    }
                    // Previous and next call the player directly instead of going through a
                    // view-model method.
                    IconButton(onClick = {
                        viewModel.musicManager.player.previous()
                    }) {
                        // Described by music_player_previous. This button and Next have no enabled
                        // condition and are always clickable.
                        Icon(
                            imageVector = Icons.Default.SkipPrevious,
                            contentDescription = androidx.compose.ui.res.stringResource(R.string.music_player_previous)
                        )
                    }
                    // Next calls the player directly, like Previous beside it.
                    IconButton(onClick = {
                        viewModel.musicManager.player.next()
                    }) {
                        Icon(
                            imageVector = Icons.Default.SkipNext,
                            contentDescription = androidx.compose.ui.res.stringResource(R.string.music_player_next)
                        )
                    }
                }
            }
        }
    }
}

/** One choice of the waypoint-audio behaviour: a radio button with title and description. */
@Composable
internal fun BehaviorOption(selected: Boolean, title: String, description: String, onClick: () -> Unit) {
    // selectable with Role.RadioButton turns the whole row into one click target and reports it as
    // a radio button with its selected state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick makes the radio button display-only. Clicks reach the row's selectable
        // handler alone, so one tap never fires onClick twice.
        RadioButton(selected = selected, onClick = null)
        // An 8 dp gap separates the radio button from the texts.
        Spacer(Modifier.width(8.dp))
        // Stacks the title above its description, left-aligned against the radio button.
        Column {
            Text(text = title, style = MaterialTheme.typography.bodyMedium)
            // The description is dimmed to alpha 0.6, so the title stays the main text of the
            // option.
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
