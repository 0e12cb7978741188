package de.vallerio.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.Waypoint
import de.vallerio.io.ImportExportManager
import de.vallerio.repository.WaypointRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WaypointRepository(application)

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    private val _tourList = MutableStateFlow<List<String>>(emptyList())
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _infoMessage = MutableStateFlow<String?>(null)
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)

    private var pendingBackupUri: Uri? = null

    // Import von JSON aus einer gewaehlten Datei
    fun importJson(uri: Uri, merge: Boolean) {
        viewModelScope.launch {
            val (imported, error) = ImportExportManager.importJson(getApplication(), uri)
            if (error != null) {
                _errorMessage.value = error
                // On a read error nothing is saved and the stored waypoints and tours stay
                // unchanged.
                return@launch
            }
            if (merge) {
                // Imported entries replace existing ones with the same id. Existing waypoints keep
                // their order and new ids are appended, e.g. existing [a,b] plus imported [b',c]
                // gives [a,b',c].
                val merged = (_waypoints.value.associateBy { it.id }.toMutableMap().apply {
                    imported.forEach { put(it.id, it) }
                }).values.toList()
                repository.saveAll(merged)
            } else {
                // Without merge the imported list replaces every stored waypoint.
                repository.saveAll(imported)
            }
            // Tours konsistent halten
            val newTours = imported.map { if (it.tourName.isBlank()) "Standard" else it.tourName }
                .distinct()
            // Only tour names from the imported waypoints are added, and blank names count as
            // "Standard". Existing tours are never removed.
            val current = _tourList.value
            // distinct() keeps the first occurrence, so the current tour order stays and only
            // unknown names go to the end.
            val updated = (current + newTours).distinct()
            // Tours are only written when the list actually changed.
            if (updated != current) repository.saveTours(updated)
        }
    }

    // GPX-Export in eine vom Nutzer gewaehlte Datei
    fun exportGpx(uri: Uri) {
        viewModelScope.launch {
            // Exports the waypoint list as held at the moment of the call.
            val error = ImportExportManager.exportGpx(getApplication(), uri, _waypoints.value)
            if (error != null) _errorMessage.value = error
        }
    }

    // GPX Import mit optionalem Merge statt Ersetzen, gleich wie bei JSON
    fun importGpx(uri: Uri, merge: Boolean = false) {
        viewModelScope.launch {
            val (imported, error) = ImportExportManager.importGpx(getApplication(), uri)
            if (error != null) {
                _errorMessage.value = error
                return@launch
            }
            if (merge) {
                val merged = (_waypoints.value.associateBy { it.id }.toMutableMap().apply {
                    imported.forEach { put(it.id, it) }
                }).values.toList()
                repository.saveAll(merged)
            } else {
                repository.saveAll(imported)
            }
            val newTours = imported.map { if (it.tourName.isBlank()) "Standard" else it.tourName }.distinct()
            val current = _tourList.value
            val updated = (current + newTours).distinct()
            if (updated != current) repository.saveTours(updated)
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    val infoMessage: StateFlow<String?> = _infoMessage

    fun clearInfo() {
        _infoMessage.value = null
    }

    // Zustand fuer die Backup-Vorschau
    val backupPreview: StateFlow<BackupPreview?> = _backupPreview

    // Vorschau schliessen ohne etwas zu wiederherzustellen
    fun clearBackupPreview() {
        _backupPreview.value = null
        // The pending file is dropped together with the preview.
        pendingBackupUri = null
    }

}
