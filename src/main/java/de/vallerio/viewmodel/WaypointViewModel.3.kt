package de.vallerio.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.Waypoint
import de.vallerio.io.ImportExportManager
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.ManualAudioPlayer
import de.vallerio.service.WaypointLocationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WaypointRepository(application)
    private val manualPlayer = ManualAudioPlayer(application)
    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    private val _tourList = MutableStateFlow<List<String>>(listOf("Standard"))
    private val _deletedTours: MutableSet<String> = mutableSetOf()
    private val _selectedTour = MutableStateFlow("Standard")
    private val _serviceRunning = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _manualIndex = MutableStateFlow(-1)
    private val _manualPlaying = MutableStateFlow(false)
    private val _manualCurrentName = MutableStateFlow<String?>(null)
    private val _singlePlayingWaypointId = MutableStateFlow<String?>(null)
    private val _singlePlayingActive = MutableStateFlow(false)

    fun moveWaypoint(fromIndex: Int, toIndex: Int) {
        val tour = _selectedTour.value
        val list = _waypoints.value
        val tourIndices = list
            .mapIndexedNotNull { idx, wp -> if ((wp.tourName?.ifBlank { "Standard" } ?: "Standard") == tour) idx else null }

        // Out-of-range positions are ignored, which also covers a tour with no waypoints.
        if (fromIndex !in tourIndices.indices || toIndex !in tourIndices.indices) return
        if (fromIndex == toIndex) return

        val mutable = list.toMutableList()
        val globalFrom = tourIndices[fromIndex]

        // Moving to the last slot places the item right after the tour's last waypoint
        val targetGlobalBase = if (toIndex == tourIndices.lastIndex) {
            val lastInTour = tourIndices.findLast { idx ->
                (mutable[idx].tourName?.ifBlank { "Standard" } ?: "Standard") == tour
            } ?: -1
            lastInTour + 1
        } else {
            tourIndices[toIndex]
        }

        val item = mutable.removeAt(globalFrom)
        // Removing the item shifts later indices down by one: with globalFrom 2 and target 5, the
        // item is inserted at 4.
        val adjustedTarget = if (globalFrom < targetGlobalBase) targetGlobalBase - 1 else targetGlobalBase
        // Keeps the insert index within 0..size so add() cannot throw.
        val safeTarget = adjustedTarget.coerceIn(0, mutable.size)
        mutable.add(safeTarget, item)

        // The UI sees the new order at once. A failed save is only logged and the in-memory order
        // is kept.
        _waypoints.value = mutable
        viewModelScope.launch {
            runCatching { repository.saveAll(mutable) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Speichern der Wegpunkt-Reihenfolge", it) }
        }
    }

    fun renameTour(oldName: String, newName: String): Boolean {
        val trimmed = newName.trim()
        if (trimmed.isBlank()) return false
        if (trimmed == oldName) return true
        val current = _tourList.value
        // Rejects a name already used by another tour. The result is returned before the save
        // finishes.
        if (current.contains(trimmed)) return false
        viewModelScope.launch {
            val newList = current.map { if (it == oldName) trimmed else it }
            var newSelected = _selectedTour.value
            if (_selectedTour.value == oldName) newSelected = trimmed
            _selectedTour.value = newSelected
            _tourList.value = newList
            runCatching { repository.saveTours(newList) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Speichern der Tourliste (Umbenennen)", it) }

            val updatedWaypoints = _waypoints.value.map { wp ->
                if (wp.tourName?.ifBlank { "Standard" } == oldName) wp.copy(tourName = trimmed) else wp
            }
            runCatching { repository.saveAll(updatedWaypoints) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Umbenennen der Tour '$oldName'", it) }
        }
        return true
    }

    fun deleteTour(tourName: String): Boolean {
        // "Standard" cannot be deleted, and the list is never left empty.
        if (tourName == "Standard") return false
        _deletedTours.add(tourName)
        val currentList = _tourList.value.toMutableList()
        currentList.remove(tourName)
        if (currentList.isEmpty()) currentList.add("Standard")
        _tourList.value = currentList
        val newSelected = currentList.firstOrNull() ?: "Standard"
        // Playback is reset only when the deleted tour was the selected one.
        if (_selectedTour.value == tourName) {
            manualPlayer.stop()
            _manualPlaying.value = false
            _manualCurrentName.value = null
            _manualIndex.value = -1
            _singlePlayingWaypointId.value = null
            _singlePlayingActive.value = false
            _selectedTour.value = newSelected
        }
        viewModelScope.launch {
            runCatching {
                repository.saveTours(currentList)
                // Only an exact name match is moved to "Standard".
                val updated = _waypoints.value.map { wp -> if (wp.tourName == tourName) wp.copy(tourName = "Standard") else wp }
                repository.saveAll(updated)
                repository.clearGpsTrack(tourName)
            }.onFailure { Log.e("WaypointViewModel", "Fehler beim Löschen der Tour '$tourName'", it) }
            // Reloading runs even when saving failed, because it has its own runCatching.
            runCatching {
                musicManager.loadTour(newSelected, true)
                loadMusicSettingsForCurrentTour()
                loadTourDefaultsForCurrentTour()
                loadPersistedTrackForCurrentTour()
            }.onFailure { Log.e("WaypointViewModel", "Fehler beim Laden nach Tour-Löschen", it) }
        }
        return true
    }

    fun startService() {
        val export = getApplication<Application>()
        val intent = Intent(export, WaypointLocationService::class.java)
        intent.action = "de.vallerio.ACTION_START"
        export.startForegroundService(intent)
        // The flag is set without confirmation from the service; setServiceRunning can correct it.
        _serviceRunning.value = true
    }

    fun stopService() {
        val export = getApplication<Application>()
        val intent = Intent(export, WaypointLocationService::class.java)
        intent.action = "de.vallerio.ACTION_STOP"
        export.startService(intent)
        _serviceRunning.value = false
    }

    fun setServiceRunning(running: Boolean) {
        _serviceRunning.value = running
    }

    fun exportJson(uri: Uri) {
        viewModelScope.launch {
            val error = ImportExportManager.exportJson(getApplication<Application>(), uri, _waypoints.value)
            // A successful export leaves any earlier error message in place.
            if (error != null) _errorMessage.value = error
        }
    }
}
