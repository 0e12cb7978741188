/*
 * Fills an overflow dropdown with actions for managing tours, moving waypoints in and out as JSON
 * or GPX, opening drafts, technical backups, accompanying music, tour ordering, wake mode and an
 * about screen. Every enabled item first sets showOverflowMenu to false so the menu closes. It
 * then does one of three things: sets a dialog flag, launches an activity result launcher, or
 * calls onNavigateToDrafts. The caller owns all of these states and launchers, so it decides which
 * dialogs appear and what happens with any returned Uri. HorizontalDivider calls split the items
 * into visual groups.
 */
package de.vallerio.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Inhalt des Drei-Punkte-Menüs in der Wegpunktliste. */
@Composable
fun ColumnScope.DropdownMenuContent(
    exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportGpxLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importGpxLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onNavigateToDrafts: () -> Unit,
    importBackupZipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    reorderBlocked: Boolean,
    showOverflowMenu: MutableState<Boolean>,
    showNewTourDialog: MutableState<Boolean>,
    showRenameTourDialog: MutableState<Boolean>,
    selectedTour: State<String>,
    showDeleteTourDialog: MutableState<Boolean>,
    showBackupDialog: MutableState<Boolean>,
    showBegleitmusikDialog: MutableState<Boolean>,
    tourList: State<List<String>>,
    showTourReorderDialog: MutableState<Boolean>,
    showWakeLockDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>
) {
    // Only raises the flag; the new-tour dialog itself is shown by whoever observes
    // showNewTourDialog.
    DropdownMenuItem(
        text = { Text("Neue Tour anlegen") },
        onClick = {
            showOverflowMenu.value = false
            showNewTourDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) }
    )

    DropdownMenuItem(
        text = { Text("Tour umbenennen") },
        onClick = {
            showOverflowMenu.value = false
            showRenameTourDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) }
    )

    // Die Standard-Tour kann nicht gelöscht werden
    if (selectedTour.value == "Standard") {
        // The check is an exact, case-sensitive string match, so only a tour named exactly
        // "Standard" gets this disabled item. Its onClick is empty, and it never closes the menu
        // or sets showDeleteTourDialog.
        DropdownMenuItem(
            text = { Text("Tour löschen") },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            enabled = false
        )
    } else {
        // Deletion is not done here; the item only asks the caller to show the delete dialog for
        // the currently selected tour.
        DropdownMenuItem(
            text = { Text("Tour löschen") },
            onClick = {
                showOverflowMenu.value = false
                showDeleteTourDialog.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) }
        )
    }

    HorizontalDivider()

    // The String input is the suggested file name "wegpunkte.json". Writing the data to the chosen
    // Uri happens where exportJsonLauncher was registered.
    DropdownMenuItem(
        text = { Text("Wegpunkte exportieren (JSON)") },
        onClick = {
            showOverflowMenu.value = false
            exportJsonLauncher.launch("wegpunkte.json")
        },
        leadingIcon = { Icon(Icons.Outlined.FileUpload, contentDescription = null) }
    )

    DropdownMenuItem(
        text = { Text("Wegpunkte importieren (JSON)") },
        onClick = {
            showOverflowMenu.value = false
            importJsonLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        },
        leadingIcon = { Icon(Icons.Outlined.FileDownload, contentDescription = null) }
    )

    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("Wegpunkte exportieren (GPX)") },
        onClick = {
            showOverflowMenu.value = false
            exportGpxLauncher.launch("wegpunkte.gpx")
        },
        leadingIcon = { Icon(Icons.Outlined.FileUpload, contentDescription = null) }
    )

    DropdownMenuItem(
        text = { Text("Wegpunkte importieren (GPX)") },
        onClick = {
            showOverflowMenu.value = false
            importGpxLauncher.launch(arrayOf("application/gpx+xml", "text/xml", "application/xml", "*/*"))
        },
        leadingIcon = { Icon(Icons.Outlined.FileDownload, contentDescription = null) }
    )

    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("Entwürfe") },
        onClick = {
            showOverflowMenu.value = false
            onNavigateToDrafts()
        },
        leadingIcon = { Icon(Icons.Outlined.Bookmarks, contentDescription = null) }
    )

    HorizontalDivider()

    // Export goes through a dialog flag rather than straight to a launcher, so the caller can
    // gather further input before any file is written.
    DropdownMenuItem(
        text = { Text("Technisches Backup exportieren") },
        onClick = {
            showOverflowMenu.value = false
            showBackupDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Wallpaper, contentDescription = null) }
    )

    DropdownMenuItem(
        text = { Text("Technisches Backup importieren") },
        onClick = {
            showOverflowMenu.value = false
            importBackupZipLauncher.launch(arrayOf("application/zip", "application/x-zip-compressed", "*/*"))
        },
        leadingIcon = { Icon(Icons.Outlined.Wallpaper, contentDescription = null) }
    )

    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("Begleitmusik wählen") },
        onClick = {
            showOverflowMenu.value = false
            showBegleitmusikDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Wallpaper, contentDescription = null) }
    )

    HorizontalDivider()

    // The item is enabled only when reordering is not blocked and there are at least two tours.
    // With one tour, size > 1 is false and the item stays disabled. onClick checks reorderBlocked
    // again, so if the flag changes, the menu still closes but no dialog opens.
    DropdownMenuItem(
        text = { Text("Touren sortieren") },
        onClick = {
            showOverflowMenu.value = false
            if (!reorderBlocked) showTourReorderDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
        enabled = !reorderBlocked && tourList.value.size > 1
    )

    HorizontalDivider()

    // Only opens a dialog; changing the wake-lock behaviour is left to whoever handles
    // showWakeLockDialog.
    DropdownMenuItem(
        text = { Text("Wach-Modus bei laufender Aufnahme/Wiedergabe") },
        onClick = {
            showOverflowMenu.value = false
            showWakeLockDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) }
    )

    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("Über") },
        onClick = {
            showOverflowMenu.value = false
            showAboutDialog.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) }
    )
}
