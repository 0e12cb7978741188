/*
 * Builds the editing screen for one stored track draft: an osmdroid map drawn from a local working
 * copy of the draft, plus dialogs for renaming, importing, deleting and searching a place. The
 * screen reads drafts, tours, the selected tour and the recording flag from WaypointViewModel,
 * edits a local working TrackDraft, and calls saveDraft after each edit made here.
 * drawDraftOverlays rebuilds the map overlays from the working copy whenever it, the selection,
 * the recording flag or the search pin changes. Marker bitmaps come from makePointBitmap, and taps
 * near the route are resolved to a point index by nearestPointWithinPixels. Several MutableState
 * objects are handed to the listener, top-bar, point-panel and dispose helpers as holders rather
 * than values, so all of them read and write the same current state.
 */
package de.vallerio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import de.vallerio.R
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.MapProvider
import de.vallerio.data.MapProviderStore
import de.vallerio.data.TrackDraft
import de.vallerio.viewmodel.WaypointViewModel
import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Editor for a single recorded-track [TrackDraft]: shows the raw route and
 * its points on a map, lets the user mark points for import, delete single
 * points, rename the draft, search a place and finally import the marked
 * points as waypoints into a tour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackDraftEditorScreen(
    viewModel: WaypointViewModel,
    draftId: String,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the store is built once for the screen's composition, from the application
    // context rather than the screen's own context. The provider flow starts from
    // MapProvider.DEFAULT until the store emits.
    val store = remember { MapProviderStore(context.applicationContext) }
    val provider by store.provider.collectAsState(initial = MapProvider.DEFAULT)
    // draftList is searched by draftId below. tourList and selectedTour only feed the import
    // dialog.
    val draftList by viewModel.trackDrafts.collectAsState()
    val tourList by viewModel.tourList.collectAsState()
    val selectedTour by viewModel.selectedTour.collectAsState()
    // Kept as a State object as well as a delegated value. The object goes to the long-press
    // listener, the top-bar actions and the point panel, which read it when they run. The
    // delegated isRecording is used within this composable.
    val isRecordingState = viewModel.isRecording.collectAsState()
    val isRecording by isRecordingState

    // `working` mirrors the stored draft and is replaced whenever the
    // stored copy changes, so taps re-render instantly between store writes.
    val draft = draftList.firstOrNull { it.id == draftId }
    // Keyed on the stored copy's updatedAt, so every store write replaces the local copy with the
    // stored one. Until that happens, edits live only here. When no stored draft matches, an empty
    // TrackDraft with the same id stands in, and the effect below leaves the screen.
    // One state object for the screen's life, so the map listener and the dispose effect see every
    // replacement.
    val workingState = remember(draftId) {
        mutableStateOf(draft ?: TrackDraft(id = draftId))
    }
    LaunchedEffect(draft?.updatedAt) { if (draft != null) workingState.value = draft }
    var working by workingState
    // Leave the screen when the draft no longer exists.
    LaunchedEffect(draft) {
        if (draft == null) onNavigateBack()
    }

    // Selection, dialog flags and the dirty flag are kept as state objects so that the same
    // holders can be passed to helper composables and listeners. A write through either the holder
    // or the delegated var reaches both. selectedPointIndex is null while no point is selected.
    val selectedState = remember { mutableStateOf<Int?>(null) }
    var selectedPointIndex by selectedState
    val renameState = remember { mutableStateOf(false) }
    var showRenameDialog by renameState
    var showImportDialog by remember { mutableStateOf(false) }
    val deleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteDraftConfirm by deleteConfirmState
    val searchState = remember { mutableStateOf(false) }
    var showSearchDialog by searchState
    // Stays null until a place-search result is chosen. It is a key of the redraw effect, so
    // setting it draws the pin.
    var searchPinPoint by remember { mutableStateOf<GeoPoint?>(null) }
    val dirtyState = remember { mutableStateOf(false) }
    // Every edit in this composable sets it to true, and here only the delete confirmation clears
    // it. The back button and the dispose helper read it to decide whether working must be stored
    // again.
    var hasPendingChanges by dirtyState

    fun toggleMark(idx: Int) {
        val current = working
        if (idx in current.points.indices) {
            val newMarked = if (current.markedIndexes.contains(idx)) {
                current.markedIndexes - idx
            } else {
                (current.markedIndexes + idx).distinct().sorted()
            }
            working = current.copy(markedIndexes = newMarked)
            hasPendingChanges = true
            viewModel.saveDraft(working)
        }
    }

    // Removes the selected point and shifts the marks behind it down by one.
    fun deleteSelected() {
        val idx = selectedPointIndex ?: return
        if (isRecording) return
        val points = working.points.toMutableList()
        if (idx in points.indices) {
            points.removeAt(idx)
            val newMarked = working.markedIndexes
                .filter { it != idx }
                .map { if (it > idx) it - 1 else it }
            working = working.copy(points = points, markedIndexes = newMarked)
            hasPendingChanges = true
            selectedPointIndex = null
            viewModel.saveDraft(working)
        }
    }

    // Theme colours are turned into ARGB ints during composition, because drawDraftOverlays and
    // makePointBitmap run as plain Android drawing code where MaterialTheme cannot be read. The
    // selected point takes the theme's error colour.
    val mapPrimaryArgb = MaterialTheme.colorScheme.primary.toArgb()
    val mapPolyArgb = MaterialTheme.colorScheme.tertiary.toArgb()
    val mapMarkedArgb = Color(0xFFFFAB00).toArgb()   // high-contrast amber
    val mapErrorArgb = MaterialTheme.colorScheme.error.toArgb()

    // osmdroid user agent and tile cache location.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition. osmdroid sends
        // this user agent, the app's package name, with its tile requests. Downloaded tiles are
        // stored in an osmdroid folder inside the app's cache directory.
        val config = Configuration.getInstance()
        config.userAgentValue = context.packageName
        config.osmdroidTileCache = File(context.cacheDir, "osmdroid")
    }
    val mapViewState = remember { mutableStateOf<MapView?>(null) }
    var mapViewRef by mapViewState
    // Switch the map tile source when the provider changes.
    LaunchedEffect(provider) {
        // Returns early while no map view exists. In that case the AndroidView factory applies the
        // current provider's tile source itself, so only later provider changes get past this
        // line.
        val mv = mapViewRef ?: return@LaunchedEffect
        mv.setTileSource(provider.toTileSource())
        mv.invalidate()
    }
    // Redraw the overlays whenever the working draft, selection, recording
    // state or search pin changes.
    LaunchedEffect(working, selectedPointIndex, isRecording, searchPinPoint) {
        // Same early return before the map view exists; the factory draws the first overlays in
        // that case. Unlike the factory's call, this one passes the current search pin.
        val mv = mapViewRef ?: return@LaunchedEffect
        drawDraftOverlays(
            mv = mv,
            draft = working,
            selectedPointIndex = selectedPointIndex,
            polyArgb = mapPolyArgb,
            pointArgb = mapPrimaryArgb,
            markedArgb = mapMarkedArgb,
            selectedArgb = mapErrorArgb,
            searchPinPoint = searchPinPoint,
            onPointTapped = { idx ->
                val current = working
                // Marks are locked while recording, as the point panel's buttons are.
                if (!isRecording && idx in current.points.indices) {
                    // Toggle: an index that is already marked is removed. Any other index is
                    // added, then the list is deduplicated and sorted ascending. Example: marks
                    // [1, 4] and a tap on point 2 give [1, 2, 4]; a further tap on 4 gives [1, 2].
                    // working and isRecording are read through their states at tap time, so
                    // markers built by an earlier redraw still act on the current draft.
                    val newMarked = if (current.markedIndexes.contains(idx)) {
                        current.markedIndexes - idx
                    } else {
                        (current.markedIndexes + idx).distinct().sorted()
                    }
                    // The local copy changes first, which restarts the redraw effect at once. The
                    // dirty flag and the store write follow.
                    working = current.copy(markedIndexes = newMarked)
                    hasPendingChanges = true
                    viewModel.saveDraft(working)
                }
            }
        )
    }

    // Navigation away always persists any pending (unsaved) changes.
    DisposableEffect(Unit) {
        // Receives the state holders rather than their values. When the screen leaves composition,
        // it therefore sees the latest dirty flag, working copy and map view, not those of the
        // first composition.
        DraftEditorDisposable(viewModel, dirtyState, workingState, mapViewState)
    }

    // --- Rename dialog -----------------------------------------------------
    if (showRenameDialog) {
        // Remembered inside the if, so these fields are created when the dialog opens and dropped
        // when it closes. Each opening starts from working's current name and notes, and Cancel
        // discards the typed text. On Save only the name is trimmed; the notes are stored as
        // typed.
        var name by remember { mutableStateOf(working.name) }
        var notes by remember { mutableStateOf(working.notes) }
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            title = { Text(stringResource(R.string.draft_edit_meta_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.draft_name_label)) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.draft_notes_label)) }
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    working = working.copy(name = name.trim(), notes = notes)
                    hasPendingChanges = true
                    viewModel.saveDraft(working)
                    showRenameDialog = false
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // --- Import dialog -----------------------------------------------------
    if (showImportDialog) {
        // onConfirm imports the local working copy, which may hold edits newer than the stored
        // draft. It then closes the dialog and leaves the screen.
        DraftImportDialog(
            draft = working,
            tourList = tourList,
            preselectedTour = selectedTour,
            isRecording = isRecording,
            onConfirm = { tourName ->
                viewModel.importDraftAsWaypoints(working, tourName)
                showImportDialog = false
                onNavigateBack()
            },
            onDismiss = { showImportDialog = false }
        )
    }

    if (showSearchDialog) {
        // A chosen result becomes searchPinPoint, so the redraw effect adds the pin. The map then
        // animates to the result and sets zoom 15. Both controller calls are skipped while
        // mapViewRef is null.
        PlaceSearchDialog(
            onDismiss = { showSearchDialog = false },
            onResultSelected = { result ->
                val target = GeoPoint(result.latitude, result.longitude)
                searchPinPoint = target
                mapViewRef?.controller?.animateTo(target)
                mapViewRef?.controller?.setZoom(15.0)
                showSearchDialog = false
            }
        )
    }

    // Deletion goes through the view model, and the confirm handler leaves the screen itself
    // rather than waiting for the draft to vanish from draftList. A blank draft name is replaced
    // by a fixed fallback text in the message.
    if (showDeleteDraftConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteDraftConfirm = false },
            title = { Text(stringResource(R.string.draft_delete_confirm_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.draft_delete_confirm_msg,
                        working.name.ifBlank { "Draft" }
                    )
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteDraft(working.id)
                        // Nothing is pending any more, so leaving does not store the draft again.
                        hasPendingChanges = false
                        showDeleteDraftConfirm = false
                        onNavigateBack()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDraftConfirm = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Recomputed on every composition. The floating button opens the import dialog, and shows
    // primary colours, only while this holds. The dialog's confirm button checks the same two
    // conditions.
    val canImport = !isRecording && working.markedCount > 0

    // The back text button stores working only when changes are pending, then leaves.
    // TopBarActions gets the same state holders as the other helpers, so it reads and sets the
    // same values.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(working.name) },
                navigationIcon = {
                    TextButton(onClick = {
                        if (hasPendingChanges) viewModel.saveDraft(working)
                        onNavigateBack()
                    }) { Text("\u2190") }
                },
                actions = {
                    TopBarActions(workingState, viewModel, searchState, dirtyState, isRecordingState, renameState, deleteConfirmState)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { if (canImport) showImportDialog = true },
                icon = { Text("\u21E9") },  // ⇩
                text = { ImportButtonLabel(workingState) },
                containerColor = if (canImport) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (canImport) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs once per view and sets up the tile source, multi-touch, the start
            // position, two event overlays and the first overlays. The update block runs on
            // recomposition and points mapViewRef at the live view again.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(provider.toTileSource())
                        setMultiTouchControls(true)
                        // The map starts centred on the first track point at zoom 15. A draft
                        // without points uses the fixed coordinate below instead.
                        val defaultGeo = working.points.firstOrNull()
                            ?.let { GeoPoint(it.latitude, it.longitude) }
                            ?: GeoPoint(51.1657, 10.4515)
                        controller.setZoom(15.0)
                        controller.setCenter(defaultGeo)
                        overlays.add(
                            MapEventsOverlay(object : MapEventsReceiver {
                                // A tap near a track point selects it.
                                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                                    // mapViewRef and working are read through their states at tap
                                    // time. The handler returns false, leaving the tap unconsumed,
                                    // when no view is known, the point is null, or no track point
                                    // lies within 48 pixels. Otherwise the hit index becomes the
                                    // selection, which shows the point panel and redraws that
                                    // marker as selected.
                                    val view = mapViewRef ?: return false
                                    if (p == null) return false
                                    val hit = nearestPointWithinPixels(view, working.points, p, 48.0)
                                        ?: return false
                                    selectedPointIndex = hit
                                    return true
                                }

                                // Long presses are left unconsumed by this overlay.
                                override fun longPressHelper(p: GeoPoint?): Boolean = false
                            })
                        )
                        // Long presses: toggle a point's selection, or move the selected point.
                        overlays.add(
                            MapEventsOverlay(MapLongPressListener(viewModel, isRecordingState, mapViewState, workingState, selectedState, dirtyState))
                        )
                        // Set before the first draw, so the tap handler above and the effects can
                        // find the view. Drawing here covers the case where the redraw effect has
                        // already returned early because mapViewRef was still null. No search pin
                        // is drawn when the view is created.
                        mapViewRef = this
                        drawDraftOverlays(
                            mv = this,
                            draft = working,
                            selectedPointIndex = selectedPointIndex,
                            polyArgb = mapPolyArgb,
                            pointArgb = mapPrimaryArgb,
                            markedArgb = mapMarkedArgb,
                            selectedArgb = mapErrorArgb,
                            searchPinPoint = null,
                            onPointTapped = { idx ->
                                val current = working
                                // Marks are locked while recording, as the point panel's buttons are.
                                if (!isRecording && idx in current.points.indices) {
                                    // Same toggle as in the redraw effect's handler: remove the
                                    // index if it is marked, otherwise add it, deduplicate and
                                    // sort.
                                    val newMarked = if (current.markedIndexes.contains(idx)) {
                                        current.markedIndexes - idx
                                    } else {
                                        (current.markedIndexes + idx).distinct().sorted()
                                    }
                                    working = current.copy(markedIndexes = newMarked)
                                    hasPendingChanges = true
                                    viewModel.saveDraft(working)
                                }
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { mv -> mapViewRef = mv }
            )

            // Editor hint (top-center)
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                shadowElevation = 3.dp
            ) {
                Text(
                    text = stringResource(R.string.draft_editor_help),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Selected-point panel (bottom-center)
            selectedPointIndex?.let { idx ->
                val sel = working.points.getOrNull(idx)
                // getOrNull guards against a selection left behind after the point list shrank. An
                // out-of-range index hides the panel instead of throwing. The 88 dp bottom padding
                // keeps the panel clear of the floating button.
                if (sel != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 12.dp, end = 12.dp, bottom = 88.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        shadowElevation = 4.dp
                    ) {
                        PointEditorContent(idx, workingState, viewModel, isRecordingState, dirtyState, selectedState)
                    }
                }
            }

            // Recording lock banner (bottom-center, above the selected panel)
            if (isRecording) {
                // Placed 156 dp up, above the point panel's 88 dp offset, so the banner and the
                // panel can both show while recording.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 12.dp, end = 12.dp, bottom = 156.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.94f)
                ) {
                    Text(
                        text = stringResource(R.string.draft_locked_while_recording),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }

            // Tap-to-mark hint (only while nothing is marked yet)
            if (!isRecording && working.markedCount == 0 && working.pointCount > 0) {
                // Shown only while editing is allowed, nothing is marked yet and there is at least
                // one point to tap.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = 88.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                    shadowElevation = 2.dp
                ) {
                    Text(
                        text = stringResource(R.string.draft_tap_hint),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // © OpenStreetMap Contributors badge (bottom-start)
            OsmAttributionBadge(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 6.dp, bottom = 6.dp)
            )
        }
    }
}

/**
 * Import confirmation: shows the marked-point count and the target tour
 * field. The confirm button is disabled while recording or when no point
 * is marked.
 */
@Composable
private fun DraftImportDialog(
    draft: TrackDraft,
    tourList: List<String>,
    preselectedTour: String,
    isRecording: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered without a key, so the typed text survives recompositions while the dialog is
    // open, even if preselectedTour changes. Because the dialog leaves composition when closed,
    // the next opening starts from preselectedTour again.
    var targetTour by remember { mutableStateOf(preselectedTour) }
    var tourMenuExpanded by remember { mutableStateOf(false) }
    val markedCount = draft.markedCount
    // The confirm button's label appends the marked count in parentheses; for example, 3 marked
    // points give the label text followed by " (3)".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.draft_import_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (isRecording) {
                    Text(
                        stringResource(R.string.draft_locked_while_recording),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = if (markedCount > 0) {
                        // Example: 3 of 120 points marked passes 3 and 120 as the format
                        // arguments.
                        stringResource(R.string.draft_import_hint_marked, markedCount, draft.pointCount)
                    } else {
                        stringResource(R.string.draft_import_hint_none)
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // Target tour: defaults to the currently selected tour; a
                // blank entry falls back to it on confirm.
                Text(
                    stringResource(R.string.draft_import_target_label),
                    style = MaterialTheme.typography.labelMedium
                )
                Box {
                    // The field is editable, so a name outside tourList can be typed. Its
                    // clickable modifier sets tourMenuExpanded, which opens the dropdown of
                    // existing tours anchored in the same Box.
                    OutlinedTextField(
                        value = targetTour,
                        onValueChange = { targetTour = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = { tourMenuExpanded = true }),
                        readOnly = false,
                        label = { Text(stringResource(R.string.tour_name_hint)) }
                    )
                    DropdownMenu(
                        expanded = tourMenuExpanded,
                        onDismissRequest = { tourMenuExpanded = false }
                    ) {
                        // Picking an entry replaces the typed text and closes the menu. An empty
                        // tourList gives an empty menu.
                        tourList.forEach { name ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    targetTour = name
                                    tourMenuExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(targetTour.ifBlank { preselectedTour }) },
                enabled = !isRecording && markedCount > 0
            ) { Text("${stringResource(R.string.draft_import_confirm)} ($markedCount)") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

/**
 * Draws the raw track path, the point markers and the optional search pin
 * onto [mv]. Point markers are white discs with a coloured fill; marked
 * points get a dark centre dot, the selected point a dark inner ring.
 * Tapping a point marker reports its index to [onPointTapped].
 */
private fun drawDraftOverlays(
    mv: MapView,
    draft: TrackDraft,
    selectedPointIndex: Int?,
    polyArgb: Int,
    pointArgb: Int,
    markedArgb: Int,
    selectedArgb: Int,
    searchPinPoint: GeoPoint? = null,
    onPointTapped: (Int) -> Unit
) {
    // Works on the live overlay list and is called again on every redraw. It therefore starts by
    // removing what the previous call added.
    val overlays = mv.overlays
    // Drop previous overlay instances (polylines + markers).
    val toRemove = overlays.filterIsInstance<Polyline>().toSet() +
        overlays.filterIsInstance<Marker>().toSet()
    // Only Polyline and Marker instances are removed, so the two MapEventsOverlay instances added
    // by the factory stay. The candidates are collected into one set first, so the list is not
    // changed while it is being filtered.
    overlays.removeAll(toRemove)

    // Raw route path.
    if (draft.points.size >= 2) {
        val geos = draft.points.map { GeoPoint(it.latitude, it.longitude) }
        // White casing under the coloured stroke for contrast.
        val casing = Polyline(mv).apply {
            setPoints(geos)
            outlinePaint.apply {
                color = android.graphics.Color.WHITE
                strokeWidth = 28f
                strokeCap = android.graphics.Paint.Cap.ROUND
                strokeJoin = android.graphics.Paint.Join.ROUND
                alpha = 230
            }
            infoWindow = null
        }
        val line = Polyline(mv).apply {
            setPoints(geos)
            outlinePaint.apply {
                color = polyArgb
                strokeWidth = 18f
                strokeCap = android.graphics.Paint.Cap.ROUND
                strokeJoin = android.graphics.Paint.Join.ROUND
                alpha = 255
            }
            infoWindow = null
        }
        overlays.add(casing)
        overlays.add(line)
    }
    // Point markers: selected = largest, marked = medium, others = small.
    val markedSet = draft.markedIndexes.toSet()
    // Markers are added after the polylines, so they are drawn above them. There is one marker per
    // point, and the search pin is added last, on top.
    draft.points.forEachIndexed { idx, p ->
        val g = GeoPoint(p.latitude, p.longitude)
        val isSelected = idx == selectedPointIndex
        // Selection wins over marking. A point that is both selected and marked gets the selected
        // colour and the 96 px size, and makePointBitmap then draws the selected ring, not the
        // mark dot.
        val color = when {
            isSelected -> selectedArgb
            idx in markedSet -> markedArgb
            else -> pointArgb
        }
        val sizePx = when {
            isSelected -> 96
            idx in markedSet -> 80
            else -> 64
        }
        val bmp = makePointBitmap(sizePx, color, isSelected, idx in markedSet)
        // Anchored at its centre, so the middle of the disc sits on the coordinate. The click
        // listener returns true and so consumes the tap. Because osmdroid offers taps to later
        // overlays first, a tap on a marker does not also reach the event overlays added earlier
        // by the factory.
        val marker = Marker(mv).apply {
            position = g
            setAnchor(0.5f, 0.5f)
            icon = android.graphics.drawable.BitmapDrawable(mv.context.resources, bmp)
            title = null; snippet = null; subDescription = null
            infoWindow = null
            setOnMarkerClickListener { _, _ ->
                onPointTapped(idx)
                true
            }
        }
        overlays.add(marker)
    }
    // The pin is anchored at its bottom centre, so the bottom of the icon marks the place. A tap
    // on it is consumed and does nothing.
    searchPinPoint?.let { searchPin ->
        val bmp = makeSearchPinBitmap(96)
        val marker = Marker(mv).apply {
            position = searchPin
            setAnchor(0.5f, 1.0f)
            icon = android.graphics.drawable.BitmapDrawable(mv.context.resources, bmp)
            title = null; snippet = null; subDescription = null
            infoWindow = null
            setOnMarkerClickListener { _, _ -> true }
        }
        overlays.add(marker)
    }
    // Asks the view to redraw with the new overlay list.
    mv.invalidate()
}

/**
 * Round point bitmap: translucent white disc, coloured fill and a white ring.
 * Selected adds a dark inner ring and a white centre dot; marked adds a dark
 * centre dot with a white core.
 */
private fun makePointBitmap(
    sizePx: Int,
    fillArgb: Int,
    isSelected: Boolean = false,
    marked: Boolean = false
): android.graphics.Bitmap {
    // Sizes below 16 px are raised to 16. Worked for the default 64 px: outer radius 30, fill
    // radius 30 − 7.68 = 22.32, and a white ring 6.4 wide centred at radius 26.8.
    val s = sizePx.coerceAtLeast(16)
    val bmp = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val size = s.toFloat()
    val cx = size / 2f
    val cy = size / 2f
    val outer = size / 2f - 2f
    val fillInset = size * 0.12f
    val ringWidth = size * 0.10f
    // Background disc (slightly transparent so the map shows through).
    val bgPaint = android.graphics.Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = android.graphics.Color.WHITE
        alpha = 220
    }
    canvas.drawCircle(cx, cy, outer, bgPaint)
    // Coloured fill.
    val fillPaint = android.graphics.Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = fillArgb
    }
    canvas.drawCircle(cx, cy, outer - fillInset, fillPaint)
    // White ring.
    val ringPaint = android.graphics.Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.STROKE
        color = android.graphics.Color.WHITE
        strokeWidth = ringWidth.coerceAtLeast(3f)
    }
    canvas.drawCircle(cx, cy, outer - size * 0.05f, ringPaint)
    // For the 96 px selected size: a dark ring 7.68 wide at radius 46 − 19.2 = 26.8, and a white
    // dot of radius 11.52, the fill inset.
    if (isSelected) {
        // Dark inner ring for extra "selected" contrast.
        val inner = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.STROKE
            color = android.graphics.Color.BLACK
            strokeWidth = (size * 0.08f).coerceAtLeast(3f)
        }
        canvas.drawCircle(cx, cy, outer - size * 0.2f, inner)
        val dot = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.FILL
            color = android.graphics.Color.WHITE
        }
        canvas.drawCircle(cx, cy, fillInset, dot)
    } else if (marked) {
        // Dark centre dot for a crisp "marked" look.
        val center = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.FILL
            color = android.graphics.Color.BLACK
        }
        // For the 80 px marked size: a black dot of radius 16 with a white core of radius 8, which
        // reuses the ring width.
        canvas.drawCircle(cx, cy, size * 0.2f, center)
        val core = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.FILL
            color = android.graphics.Color.WHITE
        }
        canvas.drawCircle(cx, cy, ringWidth, core)
    }
    return bmp
}

/**
 * Small OpenStreetMap attribution chip; tapping it opens the copyright page.
 */
@Composable
fun OsmAttributionBadge(modifier: Modifier = Modifier) {
    val handler = androidx.compose.ui.platform.LocalUriHandler.current
    val text = stringResource(R.string.osm_attribution_short)
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
    androidx.compose.material3.Surface(
        modifier = modifier.clickable {
            try {
                handler.openUri("https://www.openstreetmap.org/copyright")
            } catch (_: Throwable) { /* invalid URI / no handler */ }
        },
        shape = shape,
        color = androidx.compose.material3.MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                .copy(textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
        )
    }
}

/**
 * Finds the track point index whose screen position is closest to tap point
 * [p] on [mv], within [thresholdPx]. Returns null if the tap landed farther
 * than the threshold from every point.
 */
internal fun nearestPointWithinPixels(mv: MapView, points: List<GpsTrackPoint>, p: GeoPoint, thresholdPx: Double): Int? {
    // An empty list can have no hit.
    if (points.isEmpty()) return null
    val projection = mv.projection
    // The tap and every point are projected to screen pixels with the map's current projection, so
    // the threshold stays in pixels at any zoom level.
    val tap = projection.toPixels(p, null)
    var best = -1
    var bestDist = Double.MAX_VALUE
    points.forEachIndexed { i, pt ->
        val px = projection.toPixels(GeoPoint(pt.latitude, pt.longitude), null)
        val dx = (px.x - tap.x).toDouble()
        val dy = (px.y - tap.y).toDouble()
        val dist = sqrt(dx * dx + dy * dy)
        // Strict less-than keeps the earlier index when two points are equally close. Example with
        // threshold 48: points 30 px and 40 px from the tap give the first one's index; if the
        // closest point is 60 px away, the result is null.
        if (dist < bestDist) {
            bestDist = dist
            best = i
        }
    }
    return if (best >= 0 && bestDist <= thresholdPx) best else null
}

/**
 * Formats the haversine length of the track. At 1000 m and above it shows kilometres with one
 * decimal, using the default locale's decimal separator; below that it shows whole metres,
 * truncated. Example: 999.9 m gives "999 m", and 12,345 m gives "12.3 km".
 */
fun formatDistanceMeters(points: List<GpsTrackPoint>): String {
    val metres = draftDistanceMeters(points)
    return if (metres >= 1000.0) {
        String.format("%.1f km", metres / 1000.0)
    } else {
        "${metres.toInt()} m"
    }
}

// Haversine length of the track in metres.
private fun draftDistanceMeters(points: List<GpsTrackPoint>): Double {
    // Fewer than two points have no segments, so the length is 0.
    if (points.size < 2) return 0.0
    var sum = 0.0
    for (i in 1 until points.size) {
        val a = points[i - 1]
        val b = points[i]
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        // h is the haversine of the central angle between a and b, and 2·R·atan2(√h, √(1−h)) turns
        // it into metres with R = 6,371,000 m. Example: two points 0.001° of latitude apart on one
        // meridian give dLat ≈ 1.745e-5 rad, h ≈ 7.6e-11 and a segment of about 111 m.
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
            sin(dLon / 2).pow(2)
        sum += 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
    }
    return sum
}
