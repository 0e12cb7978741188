package de.vallerio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import de.vallerio.R
import de.vallerio.data.PlaybackMode
import de.vallerio.data.Waypoint
import de.vallerio.viewmodel.WaypointViewModel

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Home screen: top bar, tour tabs, the selected tour's waypoints as cards (sort mode by drag),
 * the FAB that adds a waypoint at the current location, the tour dialogs and the messages.
 */
@Composable
fun WaypointListScreen(
    viewModel: WaypointViewModel,
    onOpenMap: () -> Unit,
    onOpenDrafts: () -> Unit
) {
    val context = LocalContext.current
    val waypoints by viewModel.waypoints.collectAsState()
    val tourList = viewModel.tourList.collectAsState()
    val selectedTour = viewModel.selectedTour.collectAsState()
    val serviceRunning = viewModel.serviceRunning.collectAsState()
    val locationLoading = viewModel.locationLoading.collectAsState()
    val currentLocation by viewModel.currentLocation.collectAsState()
    val tourDefaults by viewModel.tourDefaults.collectAsState()
    val manualPlaying by viewModel.manualPlaying.collectAsState()
    val singlePlayingWaypointId by viewModel.singlePlayingWaypointId.collectAsState()
    val singlePlayingActive by viewModel.singlePlayingActive.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val infoMessage by viewModel.infoMessage.collectAsState()
    val musicError by viewModel.musicError.collectAsState()

    val showOverflowMenu = remember { mutableStateOf(false) }
    val showNewTourDialog = remember { mutableStateOf(false) }
    val showRenameTourDialog = remember { mutableStateOf(false) }
    val showDeleteTourDialog = remember { mutableStateOf(false) }
    val showBackupDialog = remember { mutableStateOf(false) }
    val showBegleitmusikDialog = remember { mutableStateOf(false) }
    val showTourReorderDialog = remember { mutableStateOf(false) }
    val showWakeLockDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    var sortMode by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Waypoint?>(null) }
    var deleting by remember { mutableStateOf<Waypoint?>(null) }
    var addAtLocation by remember { mutableStateOf(false) }
    var showPermissionDialog by remember { mutableStateOf(false) }
    var afterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // The manual player walks the list by position, so the order must not change under it.
    val reorderBlocked = manualPlaying
    val tours = tourList.value
    val tour = selectedTour.value
    val tourWaypoints = waypoints.filter { it.tourName.ifBlank { "Standard" } == tour }
    val reorderState = remember(viewModel) { DragReorderState { from, to -> viewModel.moveWaypoint(from, to) } }
    reorderState.itemCount = tourWaypoints.size
    val cardSpacingPx = with(LocalDensity.current) { 8.dp.roundToPx() }

    val exportJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let { viewModel.exportJson(it) } }
    val importJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.importJson(it, merge = false) } }
    val exportGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri -> uri?.let { viewModel.exportGpx(it) } }
    val importGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.importGpx(it) } }
    val backupImportSections = remember { List(4) { mutableStateOf(true) } }
    val importBackupZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(BackupPreviewUriPicked(viewModel, backupImportSections[0], backupImportSections[1], backupImportSections[2], backupImportSections[3]))
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = afterPermission
        afterPermission = null
        if (result.values.any { it }) action?.invoke() else showPermissionDialog = true
    }
    fun withLocationPermission(action: () -> Unit) {
        if (LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            action()
        } else {
            afterPermission = action
            permissionLauncher.launch(LOCATION_PERMISSIONS)
        }
    }

    LaunchedEffect(errorMessage) {
        errorMessage?.let { snackbarHostState.showSnackbar(it, withDismissAction = true, duration = SnackbarDuration.Long); viewModel.clearError() }
    }
    LaunchedEffect(infoMessage) {
        infoMessage?.let { snackbarHostState.showSnackbar(it, withDismissAction = true); viewModel.clearInfo() }
    }
    LaunchedEffect(musicError) {
        musicError?.let { snackbarHostState.showSnackbar(it, withDismissAction = true, duration = SnackbarDuration.Long); viewModel.clearMusicError() }
    }

    Scaffold(
        topBar = {
            WaypointListTopBar(
                serviceRunning, viewModel, onOpenMap, onOpenDrafts, showOverflowMenu,
                exportJsonLauncher, importJsonLauncher, exportGpxLauncher, importGpxLauncher, importBackupZipLauncher,
                reorderBlocked, showNewTourDialog, showRenameTourDialog, selectedTour, showDeleteTourDialog,
                showBackupDialog, showBegleitmusikDialog, tourList, showTourReorderDialog, showWakeLockDialog, showAboutDialog,
                onStartService = { withLocationPermission { viewModel.startService() } },
                onReorderWaypoints = { sortMode = true }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { if (!locationLoading.value) withLocationPermission { addAtLocation = true; viewModel.fetchCurrentLocation() } },
                containerColor = MaterialTheme.colorScheme.secondary
            ) { WaypointListLocationIcon(locationLoading) }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (tours.isNotEmpty()) {
                val selectedIndex = tours.indexOf(tour).coerceAtLeast(0)
                // The tab row measures the previous tab list for one frame after a tour is added or removed.
                ScrollableTabRow(selectedTabIndex = selectedIndex, edgePadding = 8.dp, indicator = { positions ->
                    positions.getOrNull(selectedIndex)?.let { TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(it)) }
                }) {
                    tours.forEach { t ->
                        Tab(selected = t == tour, onClick = { viewModel.selectTour(t) }, text = { WaypointListTourTabText(t) })
                    }
                }
            }
            if (sortMode) {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(if (reorderBlocked) R.string.sort_mode_disabled_hint else R.string.sort_mode_active_hint),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = { sortMode = false }) { Text(stringResource(R.string.sort_mode_exit)) }
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (tourWaypoints.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.no_waypoints),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
                itemsIndexed(tourWaypoints) { index, wp ->
                    val canDrag = sortMode && !reorderBlocked
                    val dragged = reorderState.draggedIndex == index
                    WaypointCard(
                        waypoint = wp,
                        sortMode = sortMode,
                        onEdit = { editing = wp },
                        onDelete = { deleting = wp },
                        singleLoaded = singlePlayingWaypointId == wp.id,
                        singlePlaying = singlePlayingWaypointId == wp.id && singlePlayingActive,
                        onPlaySingle = { viewModel.manualPlaySingle(wp) },
                        modifier = Modifier
                            .onSizeChanged { reorderState.itemHeights[index] = it.height + cardSpacingPx }
                            .zIndex(if (dragged) 1f else 0f)
                            .graphicsLayer { translationY = if (dragged) reorderState.dragOffset else 0f }
                            .then(
                                if (canDrag) Modifier.pointerInput(reorderState, index) { detectWaypointCardDragGestures(reorderState, index) }
                                else Modifier
                            )
                    )
                }
                item { ManualPlayerBar(viewModel, tourWaypoints) }
                item { TourCounterCard(viewModel, tour, tourWaypoints) }
                item { BegleitmusikCard(viewModel, onConfigure = { showBegleitmusikDialog.value = true }) }
                item { LivePttCard(viewModel.pttManager) }
            }
        }
    }

    BegleitmusikDialogHost(viewModel, showBegleitmusikDialog)
    editing?.let { wp ->
        WaypointEditDialog(
            waypoint = wp,
            availableTourNames = tours,
            defaultTourName = tour,
            tourDefaults = tourDefaults,
            onConfirm = { viewModel.upsert(it); editing = null },
            onDismiss = { editing = null }
        )
    }
    val location = currentLocation
    if (addAtLocation && location != null) {
        WaypointEditDialog(
            waypoint = null,
            prefillLatLng = location,
            availableTourNames = tours,
            defaultTourName = tour,
            tourDefaults = tourDefaults,
            onConfirm = { viewModel.upsert(it); addAtLocation = false; viewModel.clearCurrentLocation() },
            onDismiss = { addAtLocation = false; viewModel.clearCurrentLocation() }
        )
    }
    deleting?.let { wp ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.confirm_delete_waypoint_title)) },
            text = { Text(stringResource(R.string.confirm_delete_waypoint_msg, wp.name)) },
            confirmButton = {
                TextButton(onClick = { viewModel.delete(wp.id); deleting = null }) {
                    Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    if (showNewTourDialog.value) {
        TourNameDialog(
            title = stringResource(R.string.tour_new),
            initialName = "",
            existingNames = tours,
            onConfirm = { viewModel.addTour(it) },
            onDismiss = { showNewTourDialog.value = false }
        )
    }
    if (showRenameTourDialog.value) {
        TourNameDialog(
            title = stringResource(R.string.tour_rename),
            initialName = tour,
            existingNames = tours,
            onConfirm = { viewModel.renameTour(tour, it) },
            onDismiss = { showRenameTourDialog.value = false }
        )
    }
    if (showDeleteTourDialog.value) {
        TourDeleteDialog(tour, onConfirm = { viewModel.deleteTour(tour) }, onDismiss = { showDeleteTourDialog.value = false })
    }
    if (showTourReorderDialog.value) {
        TourReorderDialog(tours, onMove = { from, to -> viewModel.moveTour(from, to) }, onDismiss = { showTourReorderDialog.value = false })
    }
    if (showWakeLockDialog.value) {
        WakeLockSettingsDialog(onDismiss = { showWakeLockDialog.value = false })
    }
    if (showAboutDialog.value) {
        AboutDialog(onDismiss = { showAboutDialog.value = false })
    }
    BackupDialogs(viewModel, showBackupDialog, backupImportSections)
    if (showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            title = { Text(stringResource(R.string.permission_required)) },
            text = { Text(stringResource(R.string.permission_location_rationale)) },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog = false
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    )
                }) { Text(stringResource(R.string.open_settings)) }
            },
            dismissButton = { TextButton(onClick = { showPermissionDialog = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** One waypoint: name, rule summary, radius and sound; edit and delete, or the drag handle in sort mode. */
@Composable
private fun WaypointCard(
    waypoint: Waypoint,
    sortMode: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    singleLoaded: Boolean,
    singlePlaying: Boolean,
    onPlaySingle: () -> Unit,
    modifier: Modifier = Modifier
) {
    val mode = when (waypoint.playbackMode) {
        PlaybackMode.EVERY_ENTRY -> stringResource(R.string.rule_summary_every_entry)
        PlaybackMode.ONCE -> stringResource(R.string.rule_summary_once)
        PlaybackMode.LIMITED_COUNT -> stringResource(R.string.rule_summary_limited, waypoint.maxPlayCount ?: 0)
    }
    val summary = listOfNotNull(
        mode,
        if (waypoint.playCount > 0) stringResource(R.string.rule_summary_played, waypoint.playCount) else null,
        if (waypoint.scheduleEnabled) stringResource(R.string.rule_summary_schedule_active) else null
    ).joinToString(" · ")
    val sound = if (waypoint.soundUri.isBlank()) stringResource(R.string.waypoint_no_audio_hint) else waypoint.soundName
    Card(modifier.fillMaxWidth().alpha(if (waypoint.isActive) 1f else 0.55f).clickable(enabled = !sortMode, onClick = onEdit)) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (sortMode) {
                Icon(Icons.Filled.DragHandle, contentDescription = stringResource(R.string.drag_handle_cd), modifier = Modifier.padding(end = 8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(waypoint.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                Text("${waypoint.radiusMeters.toInt()} m · $sound", style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            if (!sortMode && waypoint.soundUri.isNotBlank()) {
                IconButton(onClick = onPlaySingle) { WaypointCardPlayIcon(singlePlaying, singleLoaded) }
            }
            if (!sortMode) {
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit_waypoint)) }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete_waypoint)) }
            }
        }
    }
}
