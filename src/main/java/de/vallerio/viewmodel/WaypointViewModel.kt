package de.vallerio.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.LivePttManager
import de.vallerio.service.ManualAudioPlayer
import de.vallerio.service.MusicPlaybackState
import de.vallerio.service.TrackRecordingManager
import de.vallerio.service.ValleRioInterruptionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingBackupUri: Uri? = null

    private val repository = WaypointRepository(application)
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(application)
    private val musicStore = TourMusicStore(application)
    private val musicManager = BackgroundMusicManager.getInstance(application)
    private val pttManager = LivePttManager.getInstance(application)
    /**
     * Registered once for each ViewModel instance, as the MANUAL source. The coordinator can then
     * check, pause and resume this player while waypoint audio plays.
     */
    private val manualPlayer = ManualAudioPlayer().also { player ->
        // Lets waypoint audio pause and resume the manual player
        ValleRioInterruptionCoordinator.register(
            ValleRioInterruptionCoordinator.Source.MANUAL,
            { player.isPlaying },
            { player.pause() },
            { player.resume() }
        )
    }

    private val _musicPlaying = MutableStateFlow(false)
    val musicPlaying: StateFlow<Boolean> = _musicPlaying.asStateFlow()
    /**
     * Taken straight from the music manager's player; this ViewModel keeps no separate state for
     * it.
     */
    val musicPlaybackState: StateFlow<MusicPlaybackState> = musicManager.player.playbackState

    private val _musicSettings = MutableStateFlow(TourAudioSettings())
    val musicSettings: StateFlow<TourAudioSettings> = _musicSettings.asStateFlow()

    private val _musicError = MutableStateFlow<String?>(null)
    val musicError: StateFlow<String?> = _musicError.asStateFlow()

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    val waypoints: StateFlow<List<Waypoint>> = _waypoints.asStateFlow()

    /**
     * Starts with "Standard", the same name the merge in init always adds.
     */
    private val _tourList = MutableStateFlow(listOf("Standard"))
    val tourList: StateFlow<List<String>> = _tourList.asStateFlow()

    /**
     * Names here stay hidden even while the database or a waypoint still refers to them. The set
     * is only read when the combined flow emits, so an addition takes effect on the next
     * repository update.
     */
    private val _deletedTours = mutableSetOf<String>()

    /**
     * "Standard" is the tour selected at start.
     */
    private val _selectedTour = MutableStateFlow("Standard")
    val selectedTour: StateFlow<String> = _selectedTour.asStateFlow()

    private val _serviceRunning = MutableStateFlow(false)
    val serviceRunning: StateFlow<Boolean> = _serviceRunning.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _currentLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    val currentLocation: StateFlow<Pair<Double, Double>?> = _currentLocation.asStateFlow()

    private val _locationLoading = MutableStateFlow(false)
    val locationLoading: StateFlow<Boolean> = _locationLoading.asStateFlow()

    /**
     * -1 is below every list index, so at start no manual item is selected.
     */
    private val _manualIndex = MutableStateFlow(-1)
    val manualIndex: StateFlow<Int> = _manualIndex.asStateFlow()

    private val _manualPlaying = MutableStateFlow(false)
    val manualPlaying: StateFlow<Boolean> = _manualPlaying.asStateFlow()

    private val _manualCurrentName = MutableStateFlow<String?>(null)
    val manualCurrentName: StateFlow<String?> = _manualCurrentName.asStateFlow()

    private val _singlePlayingWaypointId = MutableStateFlow<String?>(null)
    val singlePlayingWaypointId: StateFlow<String?> = _singlePlayingWaypointId.asStateFlow()

    private val _singlePlayingActive = MutableStateFlow(false)
    val singlePlayingActive: StateFlow<Boolean> = _singlePlayingActive.asStateFlow()

    private val _tourDefaults = MutableStateFlow(TourPlaybackDefaults())
    val tourDefaults: StateFlow<TourPlaybackDefaults> = _tourDefaults.asStateFlow()

    // Live track recording
    val currentTrack: StateFlow<List<GpsTrackPoint>> = TrackRecordingManager.currentTrack
    /**
     * Both flows come from TrackRecordingManager and are not tied to the selected tour.
     */
    val isRecording: StateFlow<Boolean> = TrackRecordingManager.isRecording

    // Persisted track of the selected tour
    private val _persistedTrack = MutableStateFlow<List<GpsTrackPoint>>(emptyList())
    val persistedTrack: StateFlow<List<GpsTrackPoint>> = _persistedTrack.asStateFlow()

    private val _trackDrafts = MutableStateFlow<List<TrackDraft>>(emptyList())
    val trackDrafts: StateFlow<List<TrackDraft>> = _trackDrafts.asStateFlow()

    private val _lastSavedDraftId = MutableStateFlow<String?>(null)
    val lastSavedDraftId: StateFlow<String?> = _lastSavedDraftId.asStateFlow()

    // Audio library
    private val _audioLibrary = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val audioLibrary: StateFlow<List<PlaylistItem>> = _audioLibrary.asStateFlow()

    init {
        viewModelScope.launch {
            repository.waypoints.collect { list ->
                _waypoints.value = list
            }
        }
        viewModelScope.launch {
            // Rebuilt whenever the stored tours or the waypoints change. A tour shows up if the
            // database lists it, if any waypoint names it, or as "Standard", which is added every
            // time. Deleted names are dropped, and distinct keeps the first occurrence, so
            // database tours come first.
            combine(repository.tours, repository.waypoints) { dbTours, wps ->
                (dbTours + wps.map { it.tourName } + "Standard")
                    .filter { it !in _deletedTours }
                    .distinct()
            }.collect { mergedTours ->
                _tourList.value = mergedTours
            }
        }

        // These three loads run as separate coroutines, and none of them waits for another.
        viewModelScope.launch {
            loadMusicSettingsForCurrentTour()
        }

        viewModelScope.launch {
            loadTourDefaultsForCurrentTour()
        }

        viewModelScope.launch {
            loadPersistedTrackForCurrentTour()
        }

        viewModelScope.launch {
            repository.trackDrafts.collect { list ->
                _trackDrafts.value = list
            }
        }

        viewModelScope.launch {
            // Either a waypoint change or a settings change re-runs both calls. On each emission
            // the library is synced with the waypoints before the settings are applied.
            combine(repository.waypoints, musicStore.settingsFlow) { wps, settings ->
                wps to settings
            }.collect { (wps, settings) ->
                musicManager.syncLibrary(wps)
                musicManager.applySettings(settings, wps)
            }
        }
    }

    private val _infoMessage = MutableStateFlow<String?>(null)
    val infoMessage: StateFlow<String?> = _infoMessage.asStateFlow()

    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview: StateFlow<BackupPreview?> = _backupPreview.asStateFlow()

}
