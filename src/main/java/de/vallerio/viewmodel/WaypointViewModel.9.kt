package de.vallerio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.MusicSourceType
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.TrackRecordingManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = WaypointRepository(application)
    private val musicManager = BackgroundMusicManager(application)
    // ── Music state ───────────────────────────────────────────────────────────

    private val _musicPlaying  = MutableStateFlow(false)
    val musicPlaying: StateFlow<Boolean> = _musicPlaying.asStateFlow()

    private val _musicSettings = MutableStateFlow(TourAudioSettings())
    val musicSettings: StateFlow<TourAudioSettings> = _musicSettings.asStateFlow()

    private val _musicError = MutableStateFlow<String?>(null)
    val musicError: StateFlow<String?> = _musicError.asStateFlow()

    private val _selectedTour = MutableStateFlow("")

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private val _tourDefaults = MutableStateFlow(TourPlaybackDefaults())

    private val _persistedTrack  = MutableStateFlow<List<GpsTrackPoint>>(emptyList())

    /** ID des zuletzt beim Stoppen der Aufzeichnung archivierten Track-Drafts. */
    private val _lastSavedDraftId = MutableStateFlow<String?>(null)
    /** Setzt die gemerkte Draft-ID zurück. */
    fun consumeLastSavedDraftId() { _lastSavedDraftId.value = null }

    /**
     * Erstellt einen neuen Wegpunkt mit den aktuell gesetzten Tour-Standardwerten
     * für Wiedergabemodus und Max-Abspielanzahl.
     */
    fun newWaypointWithDefaults(lat: Double, lng: Double, tour: String): de.vallerio.data.Waypoint {
        val d = _tourDefaults.value
        return de.vallerio.data.Waypoint(
            latitude               = lat,
            longitude              = lng,
            tour                   = tour.ifBlank { "Standard" },
            playbackMode           = d.playbackMode,
            maxPlayCount           = if (d.playbackMode == de.vallerio.data.PlaybackMode.LIMITED_COUNT) d.maxPlayCount else null
        )
    }

    fun saveMusicSettings(settings: TourAudioSettings) {
        _musicSettings.value = settings
        // Saving new settings clears any earlier music error.
        _musicError.value    = null
        // Settings speichern und anwenden
        musicManager.saveAndApplySettings(_selectedTour.value, settings)
    }

    fun toggleMusicPlayback() {
        val s = _musicSettings.value
        // On any failed check, only the error is set and playback is left as it is.
        if (!s.enabled) { _musicError.value = "Begleitmusik ist nicht aktiviert."; return }
        when (s.sourceType) {
            MusicSourceType.LOCAL_PLAYLIST ->
                if (s.localPlaylist.isEmpty()) { _musicError.value = "Keine Musikquelle konfiguriert. Bitte zuerst Begleitmusik einrichten."; return }
            MusicSourceType.STREAM_URL ->
                if (s.effectiveStreamPlaylist.isEmpty()) { _musicError.value = "Keine Musikquelle konfiguriert. Bitte zuerst Begleitmusik einrichten."; return }
        }
        _musicError.value = null
        // The toggle follows the player's own state rather than musicPlaying, so the two can't
        // drift apart on repeated taps.
        if (musicManager.player.isPlaying) {
            musicManager.pauseMusic()
            _musicPlaying.value = false
        } else {
            // Settings are reloaded on each start, so changes saved while paused take effect.
            musicManager.player.loadSettings(s)
            musicManager.startMusic()
            _musicPlaying.value = true
        }
    }

    fun stopMusicPlayback() {
        musicManager.stopMusic()
        _musicPlaying.value = false
        _musicError.value   = null
    }

    fun musicNext()     = musicManager.nextTrack()
    fun musicPrevious() = musicManager.previousTrack()

    fun clearMusicError() { _musicError.value = null }

    fun addTrackPoint(lat: Double, lng: Double) {
        TrackRecordingManager.addPoint(lat, lng)
    }

    fun startTrackRecording() {
        TrackRecordingManager.startRecording(getApplication<Application>(), _selectedTour.value)
    }

    fun stopTrackRecording() {
        // Points and tour are read before stopping, so the saved data reflects the recording and
        // the tour selection as they stood at the moment of stopping, whatever either holds
        // afterwards.
        val pointsBeforeStop = TrackRecordingManager.currentTrack.value
        val tourSnapshot     = _selectedTour.value   // Tour zum Zeitpunkt des Stopps merken
        TrackRecordingManager.stopRecording(getApplication<Application>())
        // An empty recording saves nothing and leaves the last saved draft ID unchanged.
        if (pointsBeforeStop.isNotEmpty()) {
            viewModelScope.launch {
                // 1. GPS-Rohdaten im Repository ablegen.
                try {
                    repository.saveGpsTrack(tourSnapshot, pointsBeforeStop)
                    // This is updated only after the repository save succeeds.
                    _persistedTrack.value = pointsBeforeStop
                } catch (t: Throwable) {
                    android.util.Log.e("WaypointViewModel", "Fehler beim Speichern des GPS-Tracks", t)
                }
                // 2. Zusätzlich als Track-Draft archivieren und dessen ID merken.
                try {
                    val draft = de.vallerio.data.TrackDraft(
                        name      = defaultDraftName(tourSnapshot),
                        tour      = tourSnapshot,
                        points    = pointsBeforeStop
                    )
                    repository.addTrackDraft(draft)
                    // The ID is recorded only after addTrackDraft returns without throwing.
                    _lastSavedDraftId.value = draft.id
                } catch (t: Throwable) {
                    android.util.Log.e("WaypointViewModel", "Fehler beim Archivieren des Drafts", t)
                }
            }
        }
    }

    private fun defaultDraftName(tour: String): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        // Times are kept to the minute, so two drafts of one tour stopped within the same minute
        // get identical names.
        return "$tour · ${sdf.format(java.util.Date())}"
    }

    // ── Track drafts ─────────────────────────────────────────────────────────

    fun saveDraft(draft: de.vallerio.data.TrackDraft) {
        viewModelScope.launch {
            try {
                // Every save stamps a fresh updatedAt and overrides any value the caller passed.
                repository.upsertTrackDraft(draft.copy(updatedAt = System.currentTimeMillis()))
            } catch (t: Throwable) {
                _errorMessage.value = "Fehler beim Speichern des Drafts: ${t.localizedMessage}"
            }
        }
    }

    fun deleteDraft(draftId: String) {
        viewModelScope.launch {
            try {
                repository.deleteTrackDraft(draftId)
            } catch (t: Throwable) {
                _errorMessage.value = "Fehler beim Löschen des Drafts: ${t.localizedMessage}"
            }
        }
    }
}
