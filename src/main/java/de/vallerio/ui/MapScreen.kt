/*
 * Renders the map screen for the selected tour: an osmdroid MapView hosted in Compose that shows
 * the tour's waypoints with their trigger radii, the recorded GPS track, the device position and a
 * search pin, plus dialogs to edit, delete and play waypoints. Compose state and view-model flows
 * are the source of truth. Each change to waypoints, track, selection or pin is pushed into the
 * MapView by drawMapOverlays, which rebuilds the overlays from scratch each time. The MapView
 * reference lives in remembered state: the AndroidView factory sets it, dispose clears it, and
 * each effect that touches the map skips its work while it is null. Bitmap helpers draw waypoint
 * handles and the location puck, and two internal helpers compute track length and format elapsed
 * time.
 */
package de.vallerio.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import de.vallerio.R
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.MapProvider
import de.vallerio.data.MapProviderStore
import de.vallerio.data.Waypoint
import de.vallerio.viewmodel.WaypointViewModel
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider

/**
 * Screen entry point. It collects the view-model flows, keeps all dialog and selection flags in
 * local remembered state, and routes each user action either to the view model (upsert, delete,
 * recording, playback) or to the MapView held in mapRef.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    viewModel: WaypointViewModel,
    onNavigateBack: () -> Unit,
) {
    val waypoints by viewModel.waypoints.collectAsState()
    val selectedTour by viewModel.selectedTour.collectAsState()
    val tourList by viewModel.tourList.collectAsState()
    val tourDefaults by viewModel.tourDefaults.collectAsState()
    // The State objects for track and recording are kept alongside their delegated values because
    // TrackRecordingSurface takes the State itself rather than a snapshot.
    val currentTrackState = viewModel.currentTrack.collectAsState()
    val currentTrack by currentTrackState
    val isRecordingState = viewModel.isRecording.collectAsState()
    val isRecording by isRecordingState
    // A waypoint with a blank tour name counts as belonging to the tour "Standard", so it shows
    // only while that tour is selected.
    val tourWaypoints = waypoints.filter { (it.tourName.ifBlank { "Standard" }) == selectedTour }
    val context = LocalContext.current
    // Theme colours are converted to ARGB ints once per composition because osmdroid paints and
    // the handle bitmaps take plain Int colours.
    val primaryArgb = MaterialTheme.colorScheme.primary.toArgb()
    val errorArgb = MaterialTheme.colorScheme.error.toArgb()
    val tertiaryArgb = MaterialTheme.colorScheme.tertiary.toArgb()

    // Sets osmdroid's global configuration once when the screen enters composition: the app
    // package name becomes the tile request user agent, and tiles are cached under the app's cache
    // directory.
    LaunchedEffect(Unit) {
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            osmdroidTileCache = File(context.cacheDir, "osmdroid")
        }
    }

    // The state holder itself is kept, not only the delegated variable, so that the dispose block
    // can hand the same holder to MapViewDisposer.
    val mapRefState = remember { mutableStateOf<MapView?>(null) }
    var mapRef by mapRefState
    // Holds the current location marker so that the next location fix can remove it before adding
    // a replacement.
    var myLocationMarker by remember { mutableStateOf<Marker?>(null) }
    var currentLocation by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var showAddWaypointAction by remember { mutableStateOf(false) }
    val mapProviderStore = remember { MapProviderStore(context.applicationContext) }
    // Until the store emits its first value, DEFAULT is used; the factory and the provider effect
    // both read this value.
    val mapProvider by mapProviderStore.provider.collectAsState(initial = MapProvider.DEFAULT)
    var showProviderDialog by remember { mutableStateOf(false) }
    var editDialogWaypoint by remember { mutableStateOf<Waypoint?>(null) }
    var editDialogPrefill by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var showEditDialog by remember { mutableStateOf(false) }
    var actionMenuWaypoint by remember { mutableStateOf<Waypoint?>(null) }
    val singlePlayingWaypointId by viewModel.singlePlayingWaypointId.collectAsState()
    val singlePlayingActive by viewModel.singlePlayingActive.collectAsState()
    // Both are set and read only by the recording timer effect below. The elapsed value is a State
    // object so TrackRecordingSurface can read the ticking value directly.
    var recordingStartedAtMs by remember { mutableLongStateOf(0L) }
    val recordingElapsedSeconds = remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    var deleteConfirmWaypoint by remember { mutableStateOf<Waypoint?>(null) }
    var showSearchDialog by remember { mutableStateOf(false) }
    var searchPin by remember { mutableStateOf<GeoPoint?>(null) }
    // Built once per screen. It may be null if the drawable cannot be loaded, in which case the
    // location marker keeps its default icon.
    val locationPuckBitmap = remember {
        createLocationPuckBitmap(context)
    }
    val fusedLocationClient: FusedLocationProviderClient = remember {
        LocationServices.getFusedLocationProviderClient(context)
    }

    // The factory applies only the provider known when the view is created. This effect swaps the
    // tile source on the live view whenever the stored provider changes, and invalidate forces the
    // new tiles to be drawn.
    LaunchedEffect(mapProvider) {
        mapRef?.let { mv ->
            mv.setTileSource(mapProvider.toTileSource())
            mv.invalidate()
        }
    }

    // Redraws all overlays when the waypoint list, theme colour, track, selected waypoint or
    // search pin changes. The tap callback sets actionMenuWaypoint, which is itself a key here, so
    // tapping a handle redraws it in the selected style.
    LaunchedEffect(tourWaypoints, primaryArgb, currentTrack, actionMenuWaypoint, searchPin) {
        mapRef?.let { mv ->
            drawMapOverlays(
                mv, tourWaypoints, currentTrack, primaryArgb, errorArgb, tertiaryArgb,
                actionMenuWaypoint?.id,
                { actionMenuWaypoint = it },
                searchPin,
            )
        }
    }
    // Recording clock. LaunchedEffect restarts whenever isRecording changes, so a new start time
    // is taken on each transition to true. The loop is cancelled when recording stops, leaving the
    // last elapsed value in place.
    LaunchedEffect(isRecording) {
        if (!isRecording) return@LaunchedEffect
        recordingStartedAtMs = System.currentTimeMillis()
        while (isRecording) {
            // Elapsed time is derived from the wall clock rather than counted, so a late tick does
            // not drift. For example, starting at 1000 ms and reading 8500 ms gives 7500 / 1000 =
            // 7 seconds.
            recordingElapsedSeconds.longValue = (System.currentTimeMillis() - recordingStartedAtMs) / 1000L
            delay(1000)
        }
    }

    // The same dialog both creates and edits. A prefill position is passed only when no existing
    // waypoint is given, so editing never moves a waypoint to the tapped spot.
    if (showEditDialog) {
        WaypointEditDialog(
            waypoint = editDialogWaypoint,
            prefillLatLng = if (editDialogWaypoint == null) editDialogPrefill else null,
            availableTourNames = tourList,
            defaultTourName = selectedTour,
            tourDefaults = tourDefaults,
            onConfirm = { waypoint ->
                viewModel.upsert(waypoint)
                showEditDialog = false
                editDialogWaypoint = null
                editDialogPrefill = null
                showAddWaypointAction = false
            },
            onDismiss = {
                showEditDialog = false
                editDialogWaypoint = null
                editDialogPrefill = null
            },
        )
    }

    // Action menu for a tapped waypoint handle. Every button clears actionMenuWaypoint, which
    // closes the menu and triggers a redraw that drops the selected highlight.
    actionMenuWaypoint?.let { waypoint ->
        AlertDialog(
            onDismissRequest = { actionMenuWaypoint = null },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switches from the menu to the edit dialog with this waypoint. The prefill is
                    // cleared so the dialog takes its position from the waypoint.
                    Button(onClick = {
                        editDialogWaypoint = waypoint
                        editDialogPrefill = null
                        showEditDialog = true
                        actionMenuWaypoint = null
                    }) { Text(stringResource(R.string.map_waypoint_edit)) }
                    // Delete does not act at once. It opens the confirmation dialog below, which
                    // performs the actual delete.
                    Button(
                        onClick = { deleteConfirmWaypoint = waypoint; actionMenuWaypoint = null },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ),
                    ) { Text(stringResource(R.string.map_waypoint_delete)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { actionMenuWaypoint = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(waypoint.name.ifBlank { stringResource(R.string.map_waypoint_unnamed) }, style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Locale.US keeps a dot as the decimal separator regardless of device locale.
                    // The radius is shown as a whole number of metres.
                    Text(
                        String.format(Locale.US, "%.6f, %.6f · %dm", waypoint.latitude, waypoint.longitude, waypoint.radiusMeters.toInt()),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The play button appears only for waypoints with a sound. It shows the stop
                    // glyph only while this waypoint is the view model's single playing waypoint
                    // and playback is active; both conditions must hold.
                    if (waypoint.soundUri.isNotBlank()) {
                        val isPlaying = singlePlayingWaypointId == waypoint.id && singlePlayingActive
                        Button(
                            onClick = { viewModel.manualPlaySingle(waypoint) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer,
                                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            ),
                        ) { Text(if (isPlaying) "■" else "▶") }
                    }
                }
            },
        )
    }

    // Confirmation step for deletion. Only its confirm button calls viewModel.delete, by id.
    // Dismissing or cancelling just clears the pending waypoint.
    deleteConfirmWaypoint?.let { wp ->
        AlertDialog(
            onDismissRequest = { deleteConfirmWaypoint = null },
            confirmButton = {
                Button(
                    onClick = { viewModel.delete(wp.id); deleteConfirmWaypoint = null },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmWaypoint = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = {
                Text(stringResource(R.string.confirm_delete_waypoint_title))
            },
            text = {
                Text(
                    stringResource(R.string.confirm_delete_waypoint_msg, wp.name.ifBlank { stringResource(R.string.map_waypoint_unnamed) }),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }

    // The chosen provider is persisted asynchronously and the dialog closes immediately. The map
    // picks up the change only when the store's flow emits, through the provider effect above.
    if (showProviderDialog) {
        MapProviderDialog(
            current = mapProvider,
            onSelect = { provider ->
                scope.launch { mapProviderStore.setProvider(provider) }
                showProviderDialog = false
            },
            onDismiss = { showProviderDialog = false },
        )
    }

    // A chosen search result becomes the search pin, and the map pans there and zooms to 15.
    // Setting searchPin also triggers an overlay redraw that places the pin.
    if (showSearchDialog) {
        PlaceSearchDialog(
            onDismiss = { showSearchDialog = false },
            onResultSelected = { result ->
                val gp = GeoPoint(result.latitude, result.longitude)
                searchPin = gp
                mapRef?.controller?.animateTo(gp)
                mapRef?.controller?.setZoom(15.0)
                showSearchDialog = false
            },
        )
    }

    // Text buttons take the primary colour by default, which the primary top bar would hide.
    val onBarColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)
    // Top bar plus a stack of floating buttons over a full-size map. The map's bottom corners hold
    // the track surface, the hint text and the attribution badge.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedTour, style = MaterialTheme.typography.titleLarge) },
                navigationIcon = {
                    TextButton(onClick = onNavigateBack, colors = onBarColors) { Text("←") }
                },
                actions = {
                    if (searchPin != null) {
                        // Shown only while a search pin exists. Clearing the pin makes the next
                        // redraw leave it out.
                        TextButton(onClick = { searchPin = null }, colors = onBarColors) { Text("✕") }
                    }
                    TextButton(onClick = { showSearchDialog = true }, colors = onBarColors) { Text("Suche") }
                    TextButton(onClick = { showProviderDialog = true }, colors = onBarColors) { Text("Karte") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        floatingActionButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The add-here button needs both a location fix and the location button having
                // been pressed. showAddWaypointAction is reset only after a waypoint is confirmed
                // in the edit dialog.
                val showAddFab = showAddWaypointAction && currentLocation != null
                AnimatedVisibility(
                    visible = showAddFab,
                    enter = fadeIn() + slideInVertically { it },
                    exit = fadeOut() + slideOutVertically { it },
                ) {
                    // Opens the create dialog prefilled with the last fetched device position. If
                    // no position is known, the tap does nothing.
                    FloatingActionButton(
                        onClick = {
                            currentLocation?.let { (lat, lon) ->
                                editDialogPrefill = Pair(lat, lon)
                                // Clearing the edited waypoint makes the dialog create a new one
                                // instead of editing a previous selection.
                                editDialogWaypoint = null
                                showEditDialog = true
                            }
                        },
                        content = { Text("Wegpunkt hier anlegen") },
                    )
                }
                // Visible whenever a track exists, whether or not recording is still running. It
                // prefills the create dialog with the newest track point.
                AnimatedVisibility(
                    visible = currentTrack.isNotEmpty(),
                    enter = fadeIn() + slideInVertically { it },
                    exit = fadeOut() + slideOutVertically { it },
                ) {
                    FloatingActionButton(
                        onClick = {
                            currentTrack.lastOrNull()?.let { last ->
                                editDialogPrefill = Pair(last.latitude, last.longitude)
                                // As with the location button, a null waypoint means creation at
                                // the prefilled position.
                                editDialogWaypoint = null
                                showEditDialog = true
                            }
                        },
                        content = { Text("Wegpunkt am Track-Ende") },
                    )
                }
                // A single slot toggles between a stop button while recording and a start button
                // otherwise. The view model owns the recording state, and this UI only reflects
                // it.
                if (isRecording) {
                    ExtendedFloatingActionButton(
                        text = { Text("Aufnahme beenden") },
                        icon = { Text("■") },
                        onClick = { viewModel.stopTrackRecording() },
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    )
                } else {
                    // Starting recording resets nothing locally. The clock effect picks up the
                    // start time once isRecording turns true.
                    FloatingActionButton(
                        onClick = { viewModel.startTrackRecording() },
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    ) {
                        // The label is plain text, not a resource, like the other button labels
                        // here.
                        Text("Start")
                    }
                }
                // Location button: reads the last known device position, places the location
                // marker, pans there and reveals the add-waypoint actions.
                FloatingActionButton(
                    onClick = {
                        // Fetch the device position, show it on the map and offer to add a waypoint there.
                        scope.launch {
                            // Without fine-location permission the tap silently does nothing. No
                            // permission request is made from this screen.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                            ) return@launch
                            // lastLocation returns a cached fix and can be null when none exists;
                            // in that case nothing changes on screen.
                            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                                if (location == null) return@addOnSuccessListener
                                // Stored as a plain pair so the add-here button and the coordinate
                                // label can use it without the map.
                                currentLocation = Pair(location.latitude, location.longitude)
                                val point = GeoPoint(location.latitude, location.longitude)
                                // The marker is replaced rather than moved. The returned marker is
                                // stored so the next fix can remove it.
                                mapRef?.let { mv ->
                                    myLocationMarker = updateMyLocationMarker(mv, point, myLocationMarker, locationPuckBitmap)
                                    mv.controller.animateTo(point)
                                }
                                // Set even when the map is not ready, so the add button and
                                // coordinate label still appear once a position is known.
                                showAddWaypointAction = true
                            }
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.primary,
                ) {
                    // This button is the only way to set currentLocation. Without pressing it, the
                    // add-here button never appears.
                    Text("Wegpunkt")
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The factory runs once per view instance. Later updates go through the update block,
            // which redraws overlays on each recomposition that reaches it, alongside the keyed
            // effect above.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // Zoom 12 and multitouch are set only at creation, so user pinches are not
                        // undone by recomposition.
                        setTileSource(mapProvider.toTileSource())
                        setMultiTouchControls(true)
                        controller.setZoom(12.0)
                        // The initial centre is the tour's first waypoint, else the newest track
                        // point, else a fixed fallback point. It is chosen only once, so later
                        // list changes do not recentre the map.
                        val center = when {
                            tourWaypoints.isNotEmpty() -> GeoPoint(
                                tourWaypoints.first().latitude,
                                tourWaypoints.first().longitude,
                            )
                            currentTrack.isNotEmpty() -> GeoPoint(
                                currentTrack.last().latitude,
                                currentTrack.last().longitude,
                            )
                            else -> GeoPoint(51.1657, 10.4515)
                        }
                        // Centre is set after zoom so the first render shows the chosen point at
                        // the chosen level.
                        controller.setCenter(center)
                        // The compass overlay reads device orientation sensors. drawMapOverlays
                        // removes only polygons, markers and polylines, so this overlay survives
                        // each redraw.
                        val compassOverlay = CompassOverlay(
                            ctx,
                            InternalCompassOrientationProvider(ctx),
                            this,
                        )
                        // Without enableCompass the overlay is present but stays inactive.
                        compassOverlay.enableCompass()
                        overlays.add(compassOverlay)
                        // Receives map taps and long presses. Like the compass, it is not a
                        // Marker, Polygon or Polyline, so redraws keep it.
                        overlays.add(
                            MapEventsOverlay(
                                object : MapEventsReceiver {
                                    // Single taps are not consumed, so other overlays such as
                                    // waypoint markers can still handle them.
                                    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
                                    // Long press opens the create dialog at the pressed
                                    // coordinates. Returning true consumes the gesture.
                                    override fun longPressHelper(p: GeoPoint?): Boolean {
                                        // A null point yields false, leaving the long press
                                        // unhandled.
                                        if (p == null) return false
                                        editDialogPrefill = Pair(p.latitude, p.longitude)
                                        editDialogWaypoint = null
                                        showEditDialog = true
                                        return true
                                    }
                                },
                            ),
                        )
                        // Publishing the view here lets the provider effect, overlay effect,
                        // search and location actions reach it. Until this runs, they all skip
                        // their map work.
                        mapRef = this
                        // Initial draw, so waypoints and track appear before any key changes
                        // trigger the effect.
                        drawMapOverlays(
                            this, tourWaypoints, currentTrack, primaryArgb, errorArgb, tertiaryArgb,
                            actionMenuWaypoint?.id,
                            { wp -> actionMenuWaypoint = wp },
                            searchPin,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { mv ->
                    mapRef = mv
                    drawMapOverlays(
                        mv, tourWaypoints, currentTrack, primaryArgb, errorArgb, tertiaryArgb,
                        actionMenuWaypoint?.id,
                        { wp -> actionMenuWaypoint = wp },
                        searchPin,
                    )
                },
            )

            // Shows the fetched device coordinates at the top centre, under the same condition as
            // the add-here button.
            AnimatedVisibility(
                visible = showAddWaypointAction && currentLocation != null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp),
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it },
            ) {
                // currentLocation is non-null whenever this is visible, but the let also guards
                // the exit animation after it clears.
                currentLocation?.let { (lat, lon) ->
                    Text(String.format(Locale.US, "%.6f, %.6f", lat, lon))
                }
            }

            // The track surface stays visible after recording stops as long as points remain, so a
            // finished track can still be viewed.
            AnimatedVisibility(
                visible = isRecording || currentTrack.isNotEmpty(),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 12.dp, bottom = 40.dp),
                enter = fadeIn() + slideInVertically { it },
                exit = fadeOut() + slideOutVertically { it },
            ) {
                // State objects, not values, are passed so the surface can read recording, track
                // and elapsed time itself as they change.
                TrackRecordingSurface(isRecordingState, viewModel, currentTrackState, recordingElapsedSeconds)
            }

            // The long-press hint shows only when there is no track and no recording, so it never
            // overlaps the track surface in the same corner region.
            AnimatedVisibility(
                visible = !isRecording && currentTrack.isEmpty(),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The hint text is plain German text, not a string resource.
                Text("Lange tippen, um einen Wegpunkt anzulegen")
            }

            // Drawn last in the Box so it sits above the map in the bottom-left corner.
            OsmAttributionBadge(Modifier.align(Alignment.BottomStart).padding(start = 6.dp, bottom = 6.dp))
        }
    }

    // On leaving composition the stored view is handed to MapViewDisposer, then mapRef is cleared
    // so any late callback finds no map.
    DisposableEffect(Unit) {
        onDispose {
            MapViewDisposer(mapRefState).dispose()
            mapRef = null
        }
    }
}

/**
 * Draws a round waypoint handle as a [Bitmap]: a white halo, a coloured fill and a thin dark outline.
 *
 *  - [fillArgb]: primary colour for waypoints, error colour when selected.
 *  - [isSelected]: draws a larger handle with an inner white ring for the tap-selected state.
 */
private fun createWaypointHandleBitmap(
    context: android.content.Context,
    fillArgb: Int,
    isSelected: Boolean,
): Bitmap {
    // All sizes are given in dp and scaled by display density. For example, at density 2 an
    // unselected handle is an 88 px square with centre 44, radius 26 and halo 7, so the halo
    // circle of radius 33 fits inside.
    val density = context.resources.displayMetrics.density
    // The selected handle uses a larger canvas. At density 2 it is 112 px with radius 36 and halo
    // 9, so its outer edge of 45 px still fits within the centre distance of 56.
    val sizePx = ((if (isSelected) 56f else 44f) * density).toInt()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val c = sizePx / 2f
    val r = (if (isSelected) 18f else 13f) * density
    val halo = (if (isSelected) 4.5f else 3.5f) * density
    // One anti-aliased paint is reused, so each step sets style and colour before drawing; the
    // stroke steps depend on this order.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // White halo behind the handle
    paint.style = Paint.Style.FILL
    paint.color = 0xFFFFFFFF.toInt()
    // The halo is drawn first with radius halo plus r, so the fill drawn next covers its centre
    // and leaves only a white ring.
    canvas.drawCircle(c, c, halo + r, paint)

    // Coloured fill
    paint.color = fillArgb
    canvas.drawCircle(c, c, r, paint)

    // Thin dark outline
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = (if (isSelected) 3f else 2f) * density
    paint.color = 0xFF202020.toInt()
    // The outline is stroked on the same radius as the fill, so half the stroke lies over the fill
    // and half over the halo.
    canvas.drawCircle(c, c, r, paint)

    // Inner white ring for the selected state
    if (isSelected) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = 0xFFFFFFFF.toInt()
        // The inner ring sits 4 dp inside the fill edge. At density 2 that is 36 − 8 = 28 px.
        canvas.drawCircle(c, c, r - density * 4f, paint)
    }

    return bmp
}

/**
 * Loads the location puck drawable from resources and converts it to a Bitmap for consistent rendering.
 * Returns null if the drawable cannot be loaded.
 */
private fun createLocationPuckBitmap(context: android.content.Context): Bitmap? {
    return try {
        // mutate keeps the bounds set below from affecting other users of the same resource
        // drawable.
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_my_location_puck)?.let { drw ->
            DrawableCompat.wrap(drw).mutate()
        } ?: return null
        val density = context.resources.displayMetrics.density
        // The puck is rasterised at 48 dp, e.g. 144 px square at density 3.
        val sizePx = (48 * density).toInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Bounds are the full canvas, so the drawable is scaled to fill the bitmap whatever its
        // intrinsic size.
        drawable.setBounds(0, 0, c.width, c.height)
        drawable.draw(c)
        bmp
    } catch (_: Throwable) {
        // Any failure while loading or drawing yields null, and callers then keep the marker's
        // default icon.
        null
    }
}

/**
 * Updates or creates the "my location" marker displaying the GPS position.
 * The marker is centered at the user's current location and is anchored so it stays centered.
 */
private fun updateMyLocationMarker(
    mapView: MapView,
    position: GeoPoint,
    existingMarker: Marker?,
    puckBitmap: Bitmap?,
): Marker {
    // Remove old marker if it exists
    if (existingMarker != null) {
        // Removing the previous marker first keeps exactly one location marker on the map after
        // each fix.
        mapView.overlays.remove(existingMarker)
    }

    // Create new marker at current position
    val marker = Marker(mapView).apply {
        this.position = position
        // drawMapOverlays keeps only the marker with exactly this title when it clears markers, so
        // changing this text here alone would make each redraw delete the location marker.
        title = "Mein Standort"
        // Center the marker on the GPS dot by using center anchor so it stays centered.
        setAnchor(0.5f, 0.5f)
        // Apply the bitmap icon if available.
        if (puckBitmap != null) {
            icon = BitmapDrawable(mapView.context.resources, puckBitmap)
        }
        // With no info window, tapping the puck shows no popup.
        infoWindow = null // Disable tap popup
    }
    mapView.overlays.add(marker)

    // invalidate forces a redraw so the moved marker appears without waiting for other map
    // activity.
    mapView.invalidate()
    return marker
}

/**
 * Builds a circle polygon approximating the trigger radius around a center point.
 * The polygon is semi-transparent in the primary color so the radius is visible on the map.
 */
private fun buildRadiusCircle(
    center: GeoPoint,
    radiusMeters: Double,
    colorArgb: Int,
): Polygon {
    // Points come from the spherical destination-point formula: for each of 64 bearings spaced
    // 2π/64 apart, the point at angular distance d from the centre. With radius 100 m, d = 100 /
    // 6,371,000 ≈ 1.57e-5 rad.
    val segments = 64
    val points = mutableListOf<GeoPoint>()
    val earthRadius = 6_371_000.0 // Earth radius in meters
    val latRad = Math.toRadians(center.latitude)
    val lonRad = Math.toRadians(center.longitude)
    val d = radiusMeters / earthRadius
    // At i = 0 the bearing is 0, so the atan2 term is 0. The first point lies due north at
    // latitude latRad + d on the centre's longitude.
    for (i in 0 until segments) {
        val bearing = 2 * Math.PI * i / segments
        val latPoint = Math.asin(
            Math.sin(latRad) * Math.cos(d) + Math.cos(latRad) * Math.sin(d) * Math.cos(bearing)
        )
        val lonPoint = lonRad + Math.atan2(
            Math.sin(bearing) * Math.sin(d) * Math.cos(latRad),
            Math.cos(d) - Math.sin(latRad) * Math.sin(latPoint)
        )
        // Longitudes are not wrapped, so a circle crossing ±180° yields values slightly beyond
        // that range.
        points.add(GeoPoint(Math.toDegrees(latPoint), Math.toDegrees(lonPoint)))
    }
    // Close the polygon
    points.add(points.first())
    return Polygon().apply {
        setPoints(points)
        // The colour's RGB channels are kept and its alpha is replaced with 0x4D. For example,
        // 0xFF112233 becomes 0x4D112233, while the stroke keeps the full colour.
        fillColor = (colorArgb and 0x00FFFFFF) or (0x4D shl 24) // ~30% alpha
        strokeColor = colorArgb
        strokeWidth = 2f
        setVisible(true)
    }
}

/**
 * Track length in metres, summing great-circle distances between consecutive points with the
 * haversine formula on a 6,371,000 m sphere. For example, two points 0.001° apart in latitude give
 * dLat ≈ 1.745e-5 rad and about 111.2 m.
 */
internal fun trackDistanceMeters(points: List<GpsTrackPoint>): Double {
    // With zero or one point there is no leg, so the length is 0.
    if (points.size < 2) return 0.0
    var total = 0.0
    for (i in 1 until points.size) {
        val a = points[i - 1]; val b = points[i]
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
            sin(dLon / 2).pow(2)
        // 2·atan2(√h, √(1−h)) is the central angle between the two points, and multiplying by the
        // earth radius turns it into metres.
        total += 6_371_000.0 * (2 * atan2(Math.sqrt(h), Math.sqrt(1 - h)))
    }
    return total
}

/**
 * Formats seconds as h:mm:ss once an hour is reached, else mm:ss. For example, 3725 gives 1:02:05
 * and 125 gives 02:05.
 */
internal fun formatElapsed(totalSeconds: Long): String {
    val h = TimeUnit.SECONDS.toHours(totalSeconds)
    // Minutes are taken modulo 60 so they do not repeat the hours, e.g. 3725 s is 62 minutes,
    // shown as 02.
    val m = (TimeUnit.SECONDS.toMinutes(totalSeconds) % 60)
    val s = totalSeconds % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

/**
 * Rebuilds every dynamic overlay from the given data. It is called from the factory, the update
 * block and the keyed effect, so it must be repeatable: each call first strips the overlays of the
 * previous call, then adds track, waypoints and search pin in that order, which is also their
 * drawing order from bottom to top.
 */
private fun drawMapOverlays(
    mv: MapView,
    waypoints: List<Waypoint>,
    trackPoints: List<GpsTrackPoint>,
    primaryArgb: Int,
    errorArgb: Int,
    trackArgb: Int,
    selectedWaypointId: String?,
    onWaypointTapped: (Waypoint) -> Unit,
    searchPin: GeoPoint? = null,
) {
    // Keep the "my location" marker, rebuild everything else.
    mv.overlays.removeAll { it is Polygon }
    // Every marker except the location marker is removed, matched by its exact title, so the
    // location marker survives redraws while waypoint and search-pin markers are rebuilt.
    mv.overlays.removeAll { it is Marker && it.title != "Mein Standort" }
    mv.overlays.removeAll { it is Polyline }
    val density = mv.resources.displayMetrics.density

    // ── GPS track ────────────────────────────────────────────────────────────
    if (trackPoints.size >= 2) {
        // A track needs at least two points to form a line, so a single point draws nothing.
        val geoPoints = trackPoints.map { GeoPoint(it.latitude, it.longitude) }
        // The wider white line is added first, so it lies beneath the coloured line and shows as a
        // border on each side.
        mv.overlays.add(Polyline(mv).apply {
            setPoints(geoPoints)
            outlinePaint.color = 0xFFFFFFFF.toInt()
            outlinePaint.strokeWidth = 18f * density / 2f
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.alpha = 230
        })
        // The coloured track line is narrower, letting the white line show about 3 dp on each side
        // at any density.
        mv.overlays.add(Polyline(mv).apply {
            setPoints(geoPoints)
            outlinePaint.color = trackArgb
            outlinePaint.strokeWidth = 12f * density / 2f
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.alpha = 235
        })
    }

    // ── Waypoints ────────────────────────────────────────────────────────────
    for (wp in waypoints) {
        val geoPoint = GeoPoint(wp.latitude, wp.longitude)
        // The radius circle is added before its marker, so the handle is drawn on top of its own
        // circle.
        mv.overlays.add(buildRadiusCircle(geoPoint, wp.radiusMeters.toDouble(), primaryArgb))

        // At most one waypoint is selected: the one whose id matches the open action menu. It is
        // drawn larger and in the error colour.
        val isSelected = selectedWaypointId != null && wp.id == selectedWaypointId
        val fill = if (isSelected) errorArgb else primaryArgb
        // A new bitmap is created for each waypoint on every redraw; handles are not cached
        // between calls.
        val markerIcon = createWaypointHandleBitmap(mv.context, fill, isSelected)
        val marker = Marker(mv).apply {
            position = geoPoint
            title = wp.name
            snippet = String.format(Locale.US, "%.6f, %.6f · %dm", wp.latitude, wp.longitude, wp.radiusMeters.toInt())
            // Center anchor: the round handle sits on the geographic location.
            setAnchor(0.5f, 0.5f)
            // Inactive waypoints stay visible and tappable but are drawn at 55% opacity.
            alpha = if (wp.isActive) 1f else 0.55f
            icon = BitmapDrawable(mv.context.resources, markerIcon)
            // Returning true marks the tap as handled, so osmdroid's default marker behaviour does
            // not run; the tap only opens the action menu.
            setOnMarkerClickListener { _, _ ->
                onWaypointTapped(wp)
                true
            }
        }
        mv.overlays.add(marker)
    }

    // ── Search pin ───────────────────────────────────────────────────────────
    if (searchPin != null) {
        // The pin is anchored at its bottom centre, so its tip marks the location rather than its
        // middle.
        val pinBitmap = makeSearchPinBitmap(96)
        val marker = Marker(mv).apply {
            position = searchPin
            setAnchor(0.5f, 1.0f) // bottom tip of pin on the location
            icon = BitmapDrawable(mv.context.resources, pinBitmap)
            title = null
            snippet = null
            subDescription = null
            infoWindow = null
            // The click listener consumes taps without doing anything, so tapping the pin opens
            // nothing.
            setOnMarkerClickListener { _, _ -> true }
        }
        mv.overlays.add(marker)
    }

    // One invalidate after all removals and additions redraws the map once for the whole rebuild.
    mv.invalidate()
}
