package de.vallerio.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaybackMode
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.ManualAudioPlayer
import de.vallerio.service.TrackRecordingManager
import de.vallerio.service.ValleRioInterruptionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WaypointRepository(application)
    private val manualPlayer = ManualAudioPlayer(application)

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    private val _tourList = MutableStateFlow<List<String>>(listOf("Standard"))
    private val _selectedTour = MutableStateFlow("Standard")
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _tourDefaults = MutableStateFlow(TourPlaybackDefaults())

    // Persistierter GPS-Track der aktuellen Tour
    private val _persistedTrack = MutableStateFlow<List<GpsTrackPoint>>(emptyList())

    /**
     * Importiert einen Track-Draft als Wegpunkte.
     * Gibt die Anzahl der neu angelegten Wegpunkte zurück.
     */
    fun importDraftAsWaypoints(draft: TrackDraft, targetTour: String): Int {
        if (isRecording.value) {
            _errorMessage.value = "Während der Aufzeichnung kann nicht importiert werden."
            return 0
        }

        // A blank tour name falls back to "Standard", the default tour.
        val normalizedTour = targetTour.ifBlank { "Standard" }

        // Marked indexes are sorted so waypoint numbers follow track order. With no marks, every
        // point is imported.
        val indexes = if (draft.markedIndexes.isNotEmpty()) {
            draft.markedIndexes.sorted()
        } else {
            draft.points.indices.toList()
        }

        if (indexes.isEmpty()) return 0

        val defaults = _tourDefaults.value
        val baseName = draft.name.ifBlank { "Draft" }

        // Out-of-range indexes are skipped, but numbering uses the position in the sorted list, so
        // gaps appear. Example: 3 points, marks [5, 0, 2] give "#1" for point 0 and "#2" for point
        // 2, and index 5 is dropped.
        val createdWaypoints = indexes.mapIndexedNotNull { idx, pointIndex ->
            val pt = draft.points.getOrNull(pointIndex) ?: return@mapIndexedNotNull null
            Waypoint(
                name = "$baseName #${idx + 1}",
                latitude = pt.latitude,
                longitude = pt.longitude,
                tourName = normalizedTour,
                playbackMode = defaults.playbackMode,
                maxPlayCount = if (defaults.playbackMode == PlaybackMode.LIMITED_COUNT) {
                    // A play limit is kept only for LIMITED_COUNT. Other modes store null.
                    defaults.maxPlayCount
                } else null,
                playCount = 0
            )
        }

        viewModelScope.launch {
            runCatching {
                // Appends to the waypoint list as it is when the coroutine runs, then saves the
                // whole list.
                val current = _waypoints.value.toMutableList()
                current.addAll(createdWaypoints)
                repository.saveAll(current)

                val tours = _tourList.value
                // The target tour is added to the saved tour list only if it is not already there.
                if (!tours.contains(normalizedTour)) {
                    repository.saveTours(tours + normalizedTour)
                }
            }.onFailure { e ->
                _errorMessage.value = "Fehler beim Importieren: ${e.localizedMessage}"
            }
        }

        // The count is returned before the save in the coroutine finishes. A failed save still
        // reports this count and only sets the error message.
        return createdWaypoints.size
    }

    /**
     * Löscht den aktuellen GPS-Track (in-memory und persistiert).
     */
    fun clearTrack() {
        // Aufzeichnung stoppen falls aktiv
        if (TrackRecordingManager.isRecording.value) {
            TrackRecordingManager.stopRecording(getApplication())
        }

        // In-Memory löschen
        TrackRecordingManager.clearTrack()

        // Persistiert löschen
        _persistedTrack.value = emptyList()

        // Aus Repository löschen
        val currentTour = _selectedTour.value
        // The tour is read before launching, so switching tours meanwhile still clears the track
        // that was shown.
        viewModelScope.launch {
            runCatching {
                repository.clearGpsTrack(currentTour)
            }.onFailure { e ->
                Log.e("WaypointViewModel", "Fehler beim Löschen des GPS-Tracks", e)
            }
        }
    }

    /**
     * Lädt den persistierten Track für die aktuelle Tour.
     */
    private suspend fun loadPersistedTrackForCurrentTour() {
        runCatching {
            val allTracks = repository.getGpsTracks().first()
            _persistedTrack.value = allTracks[_selectedTour.value] ?: emptyList()

            // Falls persistierter Track vorhanden und noch kein Track geladen: in TrackRecordingManager laden
            if (_persistedTrack.value.isNotEmpty() && TrackRecordingManager.currentTrack.value.isEmpty()) {
                // Only fills the manager when its in-memory track is empty, so a track already
                // held there is not overwritten.
                TrackRecordingManager.setTrack(_persistedTrack.value)
            }
        }.onFailure { e ->
            Log.e("WaypointViewModel", "Fehler beim Laden des GPS-Tracks", e)
        }
    }

    override fun onCleared() {
        super.onCleared()
        ValleRioInterruptionCoordinator.unregister(ValleRioInterruptionCoordinator.Source.MANUAL)
        manualPlayer.release()
    }

    data class BackupPreview(
        val createdAt: String?,
        val appVersionName: String?,
        val sectionToursAndWaypoints: Boolean,
        val sectionTrackDrafts: Boolean,
        val sectionMediaAndAtmo: Boolean,
        val sectionSettings: Boolean
    )
}
