package de.vallerio.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.viewmodel.WaypointViewModel

/** Section labels in the order of the view model's four flags. */
private val BACKUP_SECTION_LABELS = listOf(
    R.string.backup_section_tours_waypoints,
    R.string.backup_section_track_drafts,
    R.string.backup_section_media,
    R.string.backup_section_settings
)

/**
 * The backup export dialog behind [showBackupDialog] (four sections, then a ZIP picker) and the
 * preview of a picked backup while the view model holds one. [importSections] are the preview's
 * four choices, reset by [onBackupUriPicked].
 */
@Composable
internal fun BackupDialogs(
    viewModel: WaypointViewModel,
    showBackupDialog: MutableState<Boolean>,
    importSections: List<MutableState<Boolean>>
) {
    val exportSections = remember { List(4) { mutableStateOf(true) } }
    val exportBackupZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) {
            viewModel.exportBackupZip(uri, exportSections[0].value, exportSections[1].value, exportSections[2].value, exportSections[3].value)
        }
    }
    val preview by viewModel.backupPreview.collectAsState()

    if (showBackupDialog.value) {
        AlertDialog(
            onDismissRequest = { showBackupDialog.value = false },
            title = { Text(stringResource(R.string.backup_title)) },
            text = { Column { BACKUP_SECTION_LABELS.forEachIndexed { i, label -> BackupSectionRow(label, exportSections[i]) } } },
            confirmButton = {
                TextButton(onClick = {
                    showBackupDialog.value = false
                    exportBackupZipLauncher.launch("wegpunkte-backup.zip")
                }) { Text(stringResource(R.string.backup_export)) }
            },
            dismissButton = { TextButton(onClick = { showBackupDialog.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    preview?.let { p ->
        val available = listOf(p.sectionToursAndWaypoints, p.sectionTrackDrafts, p.sectionMediaAndAtmo, p.sectionSettings)
        AlertDialog(
            onDismissRequest = { viewModel.clearBackupPreview() },
            title = { Text(stringResource(R.string.import_zip)) },
            text = {
                Column {
                    Text(stringResource(R.string.backup_preview_created_at, p.createdAt ?: "–"))
                    Text(stringResource(R.string.backup_preview_app_version, p.appVersionName ?: "–"))
                    BACKUP_SECTION_LABELS.forEachIndexed { i, label -> if (available[i]) BackupSectionRow(label, importSections[i]) }
                }
            },
            confirmButton = {
                TextButton(onClick = BackupPreviewConfirm(viewModel, p, importSections[0], importSections[1], importSections[2], importSections[3])) {
                    Text(stringResource(R.string.backup_import))
                }
            },
            dismissButton = { TextButton(onClick = { viewModel.clearBackupPreview() }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** A checkbox row; the whole row toggles [checked]. */
@Composable
private fun BackupSectionRow(label: Int, checked: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked.value, role = Role.Checkbox) { checked.value = it },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked.value, onCheckedChange = null)
        Text(stringResource(label), Modifier.padding(start = 8.dp))
    }
}

/** A newly picked backup starts with every section chosen; its preview then loads. */
fun onBackupUriPicked(
    model: WaypointViewModel,
    toursAndWaypoints: MutableState<Boolean>,
    trackDrafts: MutableState<Boolean>,
    mediaAndAtmo: MutableState<Boolean>,
    settings: MutableState<Boolean>,
    uri: Uri
) {
    listOf(toursAndWaypoints, trackDrafts, mediaAndAtmo, settings).forEach { it.value = true }
    model.loadBackupPreview(uri)
}

/** Imports the chosen sections; a section the file lacks (no checkbox shown) counts as not chosen. */
fun backupPreviewOnConfirm(
    model: WaypointViewModel,
    preview: WaypointViewModel.BackupPreview,
    toursAndWaypoints: MutableState<Boolean>,
    trackDrafts: MutableState<Boolean>,
    mediaAndAtmo: MutableState<Boolean>,
    settings: MutableState<Boolean>
) {
    model.confirmBackupImport(
        preview.sectionToursAndWaypoints && toursAndWaypoints.value,
        preview.sectionTrackDrafts && trackDrafts.value,
        preview.sectionMediaAndAtmo && mediaAndAtmo.value,
        preview.sectionSettings && settings.value
    )
}
