package de.vallerio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.LivePttManager
import de.vallerio.service.ManualAudioPlayer
import de.vallerio.service.MusicPlaybackState
import de.vallerio.service.TrackRecordingManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.Pair

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: WaypointRepository
    val musicManager: BackgroundMusicManager
    val pttManager: LivePttManager
    private val manualPlayer: ManualAudioPlayer
    val musicPlaying: StateFlow<Boolean>
    val musicPlaybackState: StateFlow<MusicPlaybackState>
    val musicSettings: StateFlow<TourAudioSettings>
    val musicError: StateFlow<String?>
    val waypoints: StateFlow<List<Waypoint>>
    private val _tourList: MutableStateFlow<List<String>>
    val tourList: StateFlow<List<String>>
    private val _selectedTour: MutableStateFlow<String>
    val selectedTour: StateFlow<String>
    val serviceRunning: StateFlow<Boolean>
    val errorMessage: StateFlow<String?>
    val currentLocation: StateFlow<Pair<Double, Double>?>
    val locationLoading: StateFlow<Boolean>
    private val _manualIndex: MutableStateFlow<Int>
    val manualIndex: StateFlow<Int>
    private val _manualPlaying: MutableStateFlow<Boolean>
    val manualPlaying: StateFlow<Boolean>
    private val _manualCurrentName: MutableStateFlow<String?>
    val manualCurrentName: StateFlow<String?>
    private val _singlePlayingWaypointId: MutableStateFlow<String?>
    val singlePlayingWaypointId: StateFlow<String?>
    private val _singlePlayingActive: MutableStateFlow<Boolean>
    val singlePlayingActive: StateFlow<Boolean>
    val tourDefaults: StateFlow<TourPlaybackDefaults>
    val currentTrack: StateFlow<List<GpsTrackPoint>>
    val isRecording: StateFlow<Boolean>
    val persistedTrack: StateFlow<List<GpsTrackPoint>>
    val trackDrafts: StateFlow<List<TrackDraft>>
    val lastSavedDraftId: StateFlow<String?>
    val audioLibrary: StateFlow<List<PlaylistItem>>

    fun upsert(waypoint: Waypoint) {
        viewModelScope.launch {
            repository.upsert(waypoint)
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            repository.delete(id)
        }
    }

    fun selectTour(tourName: String) {
        // An unknown name falls back to the first tour. With an empty tour list the name is
        // accepted as given, so first() is never called on an empty list.
        _selectedTour.value = if (tourName in _tourList.value || _tourList.value.isEmpty()) {
            tourName
        } else {
            _tourList.value.first()
        }
        // Stop manual and single-waypoint playback so that no indicator from the previous tour
        // stays active after switching.
        manualPlayer.stop()
        _manualPlaying.value = false
        _manualCurrentName.value = null
        _manualIndex.value = -1
        _singlePlayingWaypointId.value = null
        _singlePlayingActive.value = false
        // Uses the resolved selection, not the argument, so the fallback tour is the one loaded.
        musicManager.loadTour(_selectedTour.value)

        // Musik- und Tour-Settings UND persistierte Aufnahme für die aktive Tour nacheinander laden.
        viewModelScope.launch {
            // These loads run one after another in a single coroutine rather than in parallel.
            loadMusicSettingsForCurrentTour()
            loadTourDefaultsForCurrentTour()
            loadPersistedTrackForCurrentTour()
        }

        // Stop an active recording before clearing, so the previous tour's track is ended first
        // and does not continue into the new tour.
        if (TrackRecordingManager.isRecording.value) {
            stopTrackRecording()
        }
        TrackRecordingManager.clearTrack()
    }

    fun addTour(tourName: String): Boolean {
        // A blank or duplicate name after trimming returns false and changes nothing.
        val trimmedName = tourName.trim()
        if (trimmedName.isBlank()) return false
        if (_tourList.value.contains(trimmedName)) return false

        val newTourList = _tourList.value + trimmedName
        _tourList.value = newTourList
        // The new tour is appended at the end and selected immediately, before anything is saved.
        _selectedTour.value = trimmedName

        manualPlayer.stop()
        _manualPlaying.value = false
        _manualCurrentName.value = null
        _manualIndex.value = -1
        _singlePlayingWaypointId.value = null
        _singlePlayingActive.value = false

        // IO-Operationen außerhalb des synchronen UI-Pfads in einer Coroutine ausführen
        viewModelScope.launch {
            kotlin.runCatching {
                // If saving fails, the tour still stays in the in-memory list for this session.
                repository.saveTours(newTourList)
            }.onFailure { e ->
                android.util.Log.e("WaypointViewModel", "Fehler beim Speichern der Tourliste", e)
                // Fehler werden geloggt, blockieren aber nicht die Funktion
            }

            // Musik-Settings und persistierte Aufnahme in der Hintergrundcoroutine laden
            kotlin.runCatching {
                musicManager.loadTour(trimmedName)
                loadMusicSettingsForCurrentTour()
                loadTourDefaultsForCurrentTour()
                loadPersistedTrackForCurrentTour()
            }.onFailure { e ->
                android.util.Log.e("WaypointViewModel", "Fehler beim Laden der Musik für neue Tour '$trimmedName'", e)
                // Fehler werden geloggt, blockieren aber nicht die Navigation
            }
        }
        return true
    }

    fun moveTour(fromIndex: Int, toIndex: Int) {
        val list = _tourList.value.toMutableList()
        // Out-of-range indices or a same-index move are a no-op.
        if (fromIndex !in list.indices || toIndex !in list.indices || fromIndex == toIndex) return

        // toIndex is the position in the final list. For example, [A, B, C] moving 0 to 2 gives
        // [B, C, A].
        val item = list.removeAt(fromIndex)
        list.add(toIndex, item)

        // Sofort den State aktualisieren
        _tourList.value = list

        // IO-Operationen außerhalb des synchronen UI-Pfads auslagern
        viewModelScope.launch {
            kotlin.runCatching {
                repository.saveTours(list)
            }.onFailure { e ->
                android.util.Log.e("WaypointViewModel", "Fehler beim Speichern der Tour-Reihenfolge", e)
                // Fehler wird geloggt, blockiert aber nicht die Sortierung im UI
            }
        }
    }

}
