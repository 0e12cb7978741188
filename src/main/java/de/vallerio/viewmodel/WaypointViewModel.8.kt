package de.vallerio.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.data.PlaybackMode
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.LivePttManager
import de.vallerio.service.ManualAudioPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "WaypointViewModel"

    private val repository = WaypointRepository.getInstance(application)
    private val musicStore = TourMusicStore(application)
    private val musicManager = BackgroundMusicManager.getInstance(application)

    // PTT-Manager für Live-Sprachdurchsage
    private val pttManager = LivePttManager.getInstance(application)

    // Manueller Audio-Player für "Wegpunkte komplett abspielen"
    private val manualPlayer = ManualAudioPlayer.getInstance(application)

    // --- UI-State für Musik-Einstellungen ---

    private val _musicSettings = MutableStateFlow(TourAudioSettings())
    val musicSettings: StateFlow<TourAudioSettings> = _musicSettings

    private val _musicError = MutableStateFlow<String?>(null)
    val musicError: StateFlow<String?> = _musicError

    // --- Kern-State ---

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())

    private val _selectedTour = MutableStateFlow("Standard")
    val selectedTour: StateFlow<String> = _selectedTour

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // Manueller Medien-Player

    // Läuft gerade eine komplette Wiedergabe (alle Wegpunkte)?
    private val _manualPlaying = MutableStateFlow(false)
    val manualPlaying: StateFlow<Boolean> = _manualPlaying

    // Aktueller Wegpunkt-Name bei manueller Wiedergabe (kann auch bei Einzel-Play gesetzt sein)
    private val _manualCurrentName = MutableStateFlow<String?>(null)
    val manualCurrentName: StateFlow<String?> = _manualCurrentName

    // ID des gerade reinen Einzel-Plays (null = kein reiner Einzel-Play)
    private val _singlePlayingWaypointId = MutableStateFlow<String?>(null)
    val singlePlayingWaypointId: StateFlow<String?> = _singlePlayingWaypointId

    // Einzel-Play aktiv
    private val _singlePlayingActive = MutableStateFlow(false)
    val singlePlayingActive: StateFlow<Boolean> = _singlePlayingActive

    // Abspiel-Modus-Einstellungen pro Tour
    private val _tourDefaults = MutableStateFlow(TourPlaybackDefaults())
    val tourDefaults: StateFlow<TourPlaybackDefaults> = _tourDefaults

    /**
     * Spielt einen einzelnen Wegpunkt ab.
     * - PTT aktiv: kein Start (Hinweis)
     * - Einzel-Play laufender Wegpunkt: Pause / Resume
     * - Komplett-Play laufend: wird gestoppt, Einzel-Play startet
     * - Nichts aktiv: Einzel-Play starten
     */
    fun manualPlaySingle(waypoint: Waypoint) {
        val app = getApplication<Application>()
        val soundUri = waypoint.soundUri
        // A waypoint without a sound gives no message and changes no state.
        if (soundUri.isBlank()) return

        // PTT has priority: nothing is started, stopped or toggled while it is active.
        if (pttManager.pttActive.value) {
            _errorMessage.value = "PTT ist aktiv \u2013 Wiedergabe wird nach dem PTT-Ende fortgesetzt."
            return
        }

        val wpId = waypoint.id
        // A blank name is shown as "Wegpunkt".
        val wpName = waypoint.name.ifBlank { "Wegpunkt" }

        // Komplett-Play laufen? Dann stoppen bevor Einzel-Play startet
        if (_manualPlaying.value && !manualPlayer.isSingleMode) {
            manualPlayer.stop()
            _manualPlaying.value = false
            // Each beforeValleRio is matched by an afterValleRio, so background music
            // comes back once waypoint audio ends.
            musicManager.afterValleRio()
        }

        // Einzel-Play denselben Wegpunkt toggeln (Pause / Resume)
        if (manualPlayer.isSingleMode && manualPlayer.singleWaypointId == wpId) {
            if (manualPlayer.isPlaying) {
                // For the waypoint already playing, this repeated playSingle call is the pause
                // path. The waypoint id and name stay set, so the next tap takes the resume branch
                // below.
                manualPlayer.playSingle(app, wpId, soundUri) {}
                _singlePlayingActive.value = false
                musicManager.afterValleRio()
            } else {
                manualPlayer.playSingle(
                    context = app,
                    waypointId = wpId,
                    uriString = soundUri,
                ) {
                    _singlePlayingActive.value = false
                    _singlePlayingWaypointId.value = null
                    _manualCurrentName.value = null
                    musicManager.afterValleRio()
                }
                _singlePlayingActive.value = true
                musicManager.beforeValleRio()
            }
            return
        }

        // Neuer Einzel-Play starten
        musicManager.beforeValleRio()
        _singlePlayingWaypointId.value = wpId
        _singlePlayingActive.value = true
        _manualCurrentName.value = wpName

        manualPlayer.playSingle(
            context = app,
            waypointId = wpId,
            uriString = soundUri,
            onCompletion = {
                _singlePlayingWaypointId.value = null
                _singlePlayingActive.value = false
                _manualCurrentName.value = null
                musicManager.afterValleRio()
            },
        )
    }

    // --- Musik-Einstellungen laden ---

    private suspend fun loadMusicSettingsForCurrentTour() {
        // On failure, only a log entry is written. The previous settings and musicError stay
        // unchanged, and loadTour is skipped if settingsForTour failed.
        runCatching {
            val s = musicStore.settingsForTour(_selectedTour.value).first()
            _musicSettings.value = s
            _musicError.value = null
            musicManager.loadTour(_selectedTour.value, autoPlay = true)
        }.onFailure {
            Log.e(TAG, "Fehler beim Laden der Musik-Einstellungen", it)
        }
    }

    // --- Abspiel-Modus: Zurücksetzen ---

    fun resetTourPlayCounts() {
        // The tour is captured before launching, so switching tours while the coroutine runs still
        // resets the original tour.
        val tour = _selectedTour.value
        viewModelScope.launch {
            runCatching {
                val count = repository.resetPlayCountsForTour(tour)
                // The in-memory list is only touched when the repository reports reset rows.
                if (count > 0) {
                    _waypoints.value = _waypoints.value.map { wp ->
                        val wpTour = wp.tourName.ifBlank { "Standard" }
                        if (wpTour == tour) wp.copy(playCount = 0) else wp
                    }
                }
            }.onFailure {
                _errorMessage.value = "Fehler beim Zur\u00fccksetzen der Z\u00e4hler: ${it.localizedMessage}"
            }
        }
    }

    // --- Abspiel-Modus: Anwenden ---

    fun applyTourPlaybackMode(
        mode: PlaybackMode,
        maxPlayCount: Int?,
        resetCounts: Boolean,
    ) {
        val tour = _selectedTour.value
        viewModelScope.launch {
            runCatching {
                repository.applyPlaybackModeForTour(
                    tour = tour,
                    mode = mode,
                    maxPlayCount = maxPlayCount,
                    resetCounts = resetCounts,
                )
                // The local list changes only after the repository call returns. If that call
                // throws, the list stays as it was and an error message is shown.
                _waypoints.value = _waypoints.value.map { wp ->
                    val wpTour = wp.tourName.ifBlank { "Standard" }
                    if (wpTour == tour) {
                        wp.copy(
                            playbackMode = mode,
                            maxPlayCount = if (mode == PlaybackMode.LIMITED_COUNT) maxPlayCount else null,
                            playCount = if (resetCounts) 0 else wp.playCount,
                        )
                    } else wp
                }
                val defaults = TourPlaybackDefaults(
                    tourName = tour,
                    defaultMode = mode,
                    defaultMaxPlayCount = maxPlayCount ?: 3,
                )
                // If saving fails, the waypoint list is already updated but _tourDefaults keeps
                // its old value.
                repository.saveTourDefaults(tour, defaults)
                _tourDefaults.value = defaults
            }.onFailure {
                _errorMessage.value = "Fehler beim Anwenden des Abspiel-Modus: ${it.localizedMessage}"
            }
        }
    }

    private suspend fun loadTourDefaultsForCurrentTour() {
        // On failure, _tourDefaults keeps the previous values, which may belong to another tour.
        runCatching {
            val tourName = _selectedTour.value
            val defaults = repository.getTourDefaults(tourName)
            _tourDefaults.value = defaults
        }.onFailure {
            Log.e(TAG, "Fehler beim Laden der Tour-Vorgaben", it)
        }
    }
}
