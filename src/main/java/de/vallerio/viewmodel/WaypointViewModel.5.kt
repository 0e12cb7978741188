package de.vallerio.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.TourMusicStore
import de.vallerio.data.Waypoint
import de.vallerio.io.BackupExportManager
import de.vallerio.io.BackupImportManager
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.TrackRecordingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WaypointRepository(application)
    private val musicStore = TourMusicStore(application)

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    private val _tourList = MutableStateFlow<List<String>>(emptyList())

    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _infoMessage = MutableStateFlow<String?>(null)

    private var pendingBackupUri: Uri? = null
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)

    /**
     * Schreibt die ausgewählten Bereiche als ZIP-Backup nach [uri].
     * Nicht lesbare Quellen werden als leere Maps gesichert.
     */
    fun exportBackupZip(
        uri: Uri,
        toursAndWaypoints: Boolean,
        trackDrafts: Boolean,
        mediaAndAtmo: Boolean,
        settings: Boolean
    ) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Each source is read on its own, so one failing flow only empties its own map and the
            // backup is still written; first() takes just the current value.
            val tracksMap = runCatching { repository.getGpsTracks().first() }.getOrDefault(emptyMap())
            val defaultsMap = runCatching { repository.getTourDefaults().first() }.getOrDefault(emptyMap())
            val settingsMap = runCatching { musicStore.getSettingsFlow().first() }.getOrDefault(emptyMap())

            val packageInfo = runCatching {
                app.packageManager.getPackageInfo(app.packageName, 0)
            }.getOrNull()
            // Without package info the backup records code 0 and an empty version name.
            val appVersionCode = if (packageInfo != null) {
                // On devices without longVersionCode the access throws and the older versionCode
                // is used instead; toInt keeps only the low 32 bits of the long value.
                runCatching { packageInfo.longVersionCode.toInt() }.getOrDefault(packageInfo.versionCode)
            } else {
                0
            }

            // Waypoints and tour names are the in-memory state at the moment the export runs, not
            // a fresh read from the repository.
            val input = BackupExportManager.BackupInput(
                waypoints = _waypoints.value,
                tourNames = _tourList.value,
                tourDefaults = defaultsMap,
                gpsTracks = tracksMap,
                settings = settingsMap,
                appVersionName = packageInfo?.versionName ?: "",
                appVersionCode = appVersionCode
            )
            val selection = BackupExportManager.BackupSelection(
                waypoints = toursAndWaypoints,
                drafts = trackDrafts,
                media = mediaAndAtmo,
                settings = settings
            )

            val result = BackupExportManager.writeBackup(app, uri, selection, input)

            val err = result.errorMessage
            if (err != null) {
                _errorMessage.value = err
            } else {
                // An empty section list is shown as "(keine)" rather than a blank.
                val written = if (result.sectionsWritten.isEmpty()) "(keine)" else result.sectionsWritten.joinToString("; ")
                // Media counts appear only when media was selected for export.
                val mediaSummary = if (mediaAndAtmo) " · Medien: ${result.mediaCopied} kopiert, ${result.mediaFailed} nicht erreichbar" else ""
                _infoMessage.value = "Backup erfolgreich erstellt. Inhalt: $written$mediaSummary"
            }
        }
    }

    /**
     * Liest nur die Manifest-Informationen aus einem ausgewählten Backup-ZIP
     * und merkt sich die URI für den späteren Import.
     */
    fun loadBackupPreview(uri: Uri) {
        // The check runs before anything is read, and the earlier preview and URI are left as they
        // were.
        if (TrackRecordingManager.isRecording.value) {
            _errorMessage.value = "GPS-Track-Aufzeichnung läuft. Bitte zuerst stoppen, bevor ein Backup importiert wird."
            return
        }
        viewModelScope.launch {
            val app = getApplication<Application>()
            val info = withContext(Dispatchers.IO) {
                BackupImportManager.readManifestInfo(app, uri)
            }
            if (info.errorMessage != null) {
                _errorMessage.value = info.errorMessage
                // An unreadable manifest also drops the previously remembered URI and preview, so
                // a later import cannot pick up an older selection.
                pendingBackupUri = null
                _backupPreview.value = null
            } else {
                pendingBackupUri = uri
                _backupPreview.value = BackupPreview(
                    createdAt = info.createdAt,
                    appVersionName = info.appVersionName,
                    hasToursAndWaypoints = info.sectionsAvailable.toursAndWaypoints,
                    hasTrackDrafts = info.sectionsAvailable.trackDrafts,
                    hasMediaAndAtmo = info.sectionsAvailable.mediaAndAtmo,
                    hasSettings = info.sectionsAvailable.settings
                )
            }
        }
    }

}
