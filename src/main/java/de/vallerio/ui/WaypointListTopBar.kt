/*
 * Builds the list screen's top app bar: a two-line title, buttons that toggle the background
 * service and open the map or drafts, and an overflow menu. Menu entries either start a launcher
 * passed in by the caller, call a navigation or reorder callback, or set one of the caller's
 * MutableState dialog flags to true. Every menu entry first writes false to showOverflowMenu, so
 * the menu collapses before its action runs. This code never sets a dialog flag back to false.
 */
package de.vallerio.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.TabletMac
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.viewmodel.WaypointViewModel

/**
 * The opt-in is needed because Material3 marks TopAppBar and its defaults as experimental.
 * onStartService defaults to viewModel.startService(), which Kotlin allows because viewModel is
 * declared earlier. onReorderWaypoints defaults to doing nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WaypointListTopBar(
    serviceRunning: androidx.compose.runtime.State<Boolean>,
    viewModel: WaypointViewModel,
    onNavigateToMap: () -> Unit,
    onNavigateToDrafts: () -> Unit,
    showOverflowMenu: androidx.compose.runtime.MutableState<Boolean>,
    exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportGpxLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importGpxLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importBackupZipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    reorderBlocked: Boolean,
    showNewTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    showRenameTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    selectedTour: androidx.compose.runtime.State<String?>,
    showDeleteTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    showBackupDialog: androidx.compose.runtime.MutableState<Boolean>,
    showBegleitmusikDialog: androidx.compose.runtime.MutableState<Boolean>,
    tourList: androidx.compose.runtime.State<List<String>>,
    showTourReorderDialog: androidx.compose.runtime.MutableState<Boolean>,
    showWakeLockDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAboutDialog: androidx.compose.runtime.MutableState<Boolean>,
    onStartService: () -> Unit = { viewModel.startService() },
    onReorderWaypoints: () -> Unit = {}
) {
    // actionIconContentColor becomes the content color inside actions, so icons there that set no
    // tint of their own come out in onPrimary on the primary container.
    TopAppBar(
        title = { WaypointListScreenTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary
        ),
        actions = {
            // Start- / Stop-Button für den Hintergrunddienst.
            IconButton(onClick = {
                if (serviceRunning.value) viewModel.stopService()
                else onStartService()
            }) {
                // The icon shows the current state: GpsFixed while running. The description names
                // the action a tap triggers: stop while running, start otherwise.
                WaypointListScreenServiceIcon(serviceRunning)
            }
            IconButton(onClick = onNavigateToMap) {
                WaypointListScreenMapIcon()
            }
            IconButton(onClick = onNavigateToDrafts) {
                // The drafts screen is reachable both from this button and from the import-drafts
                // menu entry, which calls the same onNavigateToDrafts.
                WaypointListScreenDraftsIcon()
            }
            Box {
                // The Box anchors the DropdownMenu to this button. Tapping it only sets
                // showOverflowMenu to true, and the menu reads that same state as its expanded
                // value.
                IconButton(onClick = { showOverflowMenu.value = true }) {
                    WaypointListScreenMoreIcon()
                }
                // Tapping outside or pressing back calls onDismissRequest, which clears the flag.
                // The entries clear it themselves on click.
                DropdownMenu(
                    expanded = showOverflowMenu.value,
                    onDismissRequest = { showOverflowMenu.value = false }
                ) {
                    // All nineteen arguments are passed by position, so their order must match the
                    // parameter list of WaypointListScreenMenuItems exactly. Swapping two
                    // launchers of the same type would still compile but wire the wrong picker.
                    WaypointListScreenMenuItems(exportJsonLauncher, importJsonLauncher, exportGpxLauncher, importGpxLauncher, onNavigateToDrafts, importBackupZipLauncher, reorderBlocked, showOverflowMenu, showNewTourDialog, showRenameTourDialog, selectedTour, showDeleteTourDialog, showBackupDialog, showBegleitmusikDialog, tourList, showTourReorderDialog, showWakeLockDialog, showAboutDialog, onReorderWaypoints)
                }
            }
        }
    )
}

@Composable
private fun WaypointListScreenTitle() {
    // Stacks the bold app name above a smaller subtitle in the bodySmall style.
    Column {
        Text(
            stringResource(R.string.app_name),
            fontWeight = FontWeight.Bold
        )
        Text(
            stringResource(R.string.explored_story_of_world),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun WaypointListScreenServiceIcon(serviceRunning: androidx.compose.runtime.State<Boolean>) {
    // Reading serviceRunning.value inside composition makes the icon and its description recompose
    // together when the service flag changes.
    Icon(
        imageVector = if (serviceRunning.value) Icons.Filled.GpsFixed else Icons.Filled.GpsOff,
        contentDescription = stringResource(if (serviceRunning.value) R.string.service_stop else R.string.service_start)
    )
}

@Composable
private fun WaypointListScreenMapIcon() {
    Icon(Icons.Filled.Map, contentDescription = stringResource(R.string.map_view))
}

@Composable
private fun WaypointListScreenDraftsIcon() {
    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.menu_track_editor))
}

@Composable
private fun WaypointListScreenMoreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.menu_more))
}

/**
 * Emits the entries in a fixed order: file export and import, drafts, ZIP import, waypoint
 * reordering, tour management, backup and Begleitmusik. After those come the divider-separated
 * tour reordering, wake lock and about entries.
 */
@Composable
private fun WaypointListScreenMenuItems(
    exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportGpxLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importGpxLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onNavigateToDrafts: () -> Unit,
    importBackupZipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    reorderBlocked: Boolean,
    showOverflowMenu: androidx.compose.runtime.MutableState<Boolean>,
    showNewTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    showRenameTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    selectedTour: androidx.compose.runtime.State<String?>,
    showDeleteTourDialog: androidx.compose.runtime.MutableState<Boolean>,
    showBackupDialog: androidx.compose.runtime.MutableState<Boolean>,
    showBegleitmusikDialog: androidx.compose.runtime.MutableState<Boolean>,
    tourList: androidx.compose.runtime.State<List<String>>,
    showTourReorderDialog: androidx.compose.runtime.MutableState<Boolean>,
    showWakeLockDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAboutDialog: androidx.compose.runtime.MutableState<Boolean>,
    onReorderWaypoints: () -> Unit
) {
    // The string handed to the export launcher is its input value, here a fixed file name ending
    // in .json.
    WaypointListDropdownItem(
        text = stringResource(R.string.export_json),
        icon = Icons.Filled.FileUpload,
        onClick = {
            showOverflowMenu.value = false
            exportJsonLauncher.launch("wegpunkte.json")
        }
    )
    WaypointListDropdownItem(
        text = stringResource(R.string.import_json),
        icon = Icons.Filled.FileDownload,
        onClick = {
            showOverflowMenu.value = false
            importJsonLauncher.launch(arrayOf("application/json", "*/*"))
        }
    )
    // Works like the JSON export but with a .gpx name, and uses the Map icon rather than an upload
    // icon.
    WaypointListDropdownItem(
        text = stringResource(R.string.export_gpx),
        icon = Icons.Filled.Map,
        onClick = {
            showOverflowMenu.value = false
            exportGpxLauncher.launch("wegpunkte.gpx")
        }
    )
    WaypointListDropdownItem(
        text = stringResource(R.string.import_gpx),
        icon = Icons.Filled.FileDownload,
        onClick = {
            showOverflowMenu.value = false
            importGpxLauncher.launch(arrayOf("application/gpx+xml", "application/xml", "*/*"))
        }
    )
    // Although it sits among the imports, this entry launches nothing; it only navigates to the
    // drafts screen.
    WaypointListDropdownItem(
        text = stringResource(R.string.import_drafts_gpx),
        icon = Icons.Filled.FileDownload,
        onClick = {
            showOverflowMenu.value = false
            onNavigateToDrafts()
        }
    )
    // Starts the ZIP launcher directly, unlike the backup entry below, which only opens a dialog.
    WaypointListDropdownItem(
        text = stringResource(R.string.import_zip),
        icon = Icons.Filled.FolderOpen,
        onClick = {
            showOverflowMenu.value = false
            importBackupZipLauncher.launch(arrayOf("application/zip", "*/*"))
        }
    )
    // Disabled while reorderBlocked is true. When enabled, tapping it collapses the menu and turns
    // on the sort mode of the list.
    WaypointListDropdownItem(
        text = stringResource(R.string.reorder_waypoints),
        icon = Icons.Filled.Reorder,
        enabled = !reorderBlocked,
        onClick = {
            showOverflowMenu.value = false
            onReorderWaypoints()
        }
    )
    // The tour entries below only raise dialog flags. The new and rename entries stay enabled
    // whichever tour is selected.
    WaypointListDropdownItem(
        text = stringResource(R.string.tour_new),
        icon = Icons.Filled.Add,
        onClick = {
            showOverflowMenu.value = false
            showNewTourDialog.value = true
        }
    )
    // In the delete entry below, a null selectedTour also compares unequal to "Standard", so
    // deletion is enabled when no tour is selected.
    WaypointListDropdownItem(
        text = stringResource(R.string.tour_rename),
        icon = Icons.Filled.Edit,
        onClick = {
            showOverflowMenu.value = false
            showRenameTourDialog.value = true
        }
    )
    // "Standard" cannot be deleted, so the entry stays greyed out while it is selected.
    WaypointListDropdownItem(
        text = stringResource(R.string.tour_delete),
        icon = Icons.Filled.Delete,
        enabled = selectedTour.value != "Standard",
        onClick = {
            showOverflowMenu.value = false
            showDeleteTourDialog.value = true
        }
    )
    // Opens a dialog rather than starting a launcher.
    WaypointListDropdownItem(
        text = stringResource(R.string.backup_title),
        icon = Icons.Filled.CloudDownload,
        onClick = {
            showOverflowMenu.value = false
            showBackupDialog.value = true
        }
    )
    WaypointListDropdownItem(
        text = stringResource(R.string.menu_begleitmusik),
        icon = Icons.Filled.MusicNote,
        onClick = {
            showOverflowMenu.value = false
            showBegleitmusikDialog.value = true
        }
    )
    // The list is read during composition, so the menu recomposes when tours are added or removed.
    val tours = tourList.value
    // With an empty tour list this block emits nothing, so Begleitmusik is followed by a single
    // divider and then the wake-lock entry. With any tours, a divider and the reorder entry come
    // first, which gives two dividers before wake lock.
    if (tours.isNotEmpty()) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
        WaypointListDropdownItem(
            text      = stringResource(R.string.menu_tour_reorder),
            icon      = Icons.Filled.Reorder,
            onClick   = { showOverflowMenu.value = false; showTourReorderDialog.value = true }
        )
    }
    // This divider is emitted every time, so wake lock and about are each set off by one divider.
    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
    // Immer-an-Schalter (Bildschirm bleibt bei Inaktivität an)
    WaypointListDropdownItem(
        text      = stringResource(R.string.menu_wake_lock),
        icon      = Icons.Filled.TabletMac,
        onClick   = { showOverflowMenu.value = false; showWakeLockDialog.value = true }
    )
    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
    WaypointListDropdownItem(
        text      = stringResource(R.string.menu_about),
        icon      = Icons.Filled.Info,
        onClick   = { showOverflowMenu.value = false; showAboutDialog.value = true }
    )
}

/**
 * Wrapper that fixes the row layout. enabled defaults to true, and only the reorder and delete
 * entries pass a value for it.
 */
@Composable
private fun WaypointListDropdownItem(text: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    // The leading icon has a null description, so accessibility services announce only the text.
    // When enabled is false, the item is shown disabled and does not respond to taps.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) },
        enabled = enabled
    )
}
