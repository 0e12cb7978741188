/*
 * Holds the UI state for tours, waypoints, waypoint audio, background music, GPS tracks and
 * backups, and turns user actions into repository writes. In init, flows from the repository and
 * music store are collected and mirrored into StateFlows. Most actions first update those flows so
 * the UI changes at once, then persist in a viewModelScope coroutine and log failures or show them
 * through errorMessage. The selected tour is the shared key: selecting, adding or deleting a tour
 * resets manual playback and reloads that tour's music settings, playback defaults and persisted
 * track. Backup import takes two steps: loadBackupPreview must succeed and store the URI before
 * confirmBackupImport can run.
 */
package de.vallerio.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.MusicSourceType
import de.vallerio.data.PlaybackMode
import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.io.BackupExportManager
import de.vallerio.io.BackupImportManager
import de.vallerio.io.ImportExportManager
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.LivePttManager
import de.vallerio.service.ManualAudioPlayer
import de.vallerio.service.MusicPlaybackState
import de.vallerio.service.TrackRecordingManager
import de.vallerio.service.ValleRioInterruptionCoordinator
import de.vallerio.service.WaypointLocationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Extends AndroidViewModel, so every platform call here uses the Application context obtained
 * through getApplication.
 */
class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * URI of the backup whose manifest loadBackupPreview read successfully. confirmBackupImport
     * refuses to run while it is null, and clearBackupPreview resets it once an import attempt
     * ends.
     */
    private var pendingBackupUri: Uri? = null

    internal val repository = WaypointRepository(application)
    internal val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(application)
    private val musicStore = TourMusicStore(application)
    val musicManager = BackgroundMusicManager.getInstance(application)
    val pttManager = LivePttManager.getInstance(application)
    /**
     * The callbacks are registered under the MANUAL source, and onCleared unregisters that source
     * before releasing the player.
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

    /**
     * Set only by toggleMusicPlayback and stopMusicPlayback. musicPlaybackState below is a
     * separate flow read straight from the player.
     */
    private val _musicPlaying = MutableStateFlow(false)
    val musicPlaying: StateFlow<Boolean> = _musicPlaying.asStateFlow()
    val musicPlaybackState: StateFlow<MusicPlaybackState> = musicManager.player.playbackState

    private val _musicSettings = MutableStateFlow(TourAudioSettings())
    val musicSettings: StateFlow<TourAudioSettings> = _musicSettings.asStateFlow()

    private val _musicError = MutableStateFlow<String?>(null)
    val musicError: StateFlow<String?> = _musicError.asStateFlow()

    /**
     * Mirrors repository.waypoints through the first init collector. Several actions also assign
     * it directly, so the UI shows a change before the repository emits the saved list.
     */
    internal val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    val waypoints: StateFlow<List<Waypoint>> = _waypoints.asStateFlow()

    /**
     * Starts with only Standard and is replaced by the merge collector in init. Tour actions also
     * write it directly.
     */
    internal val _tourList = MutableStateFlow(listOf("Standard"))
    val tourList: StateFlow<List<String>> = _tourList.asStateFlow()

    /**
     * Names removed by deleteTour, kept only in memory. The merge in init drops them even while
     * waypoints still carry that tour name. Adding, renaming or importing a tour takes the name
     * out again.
     */
    internal val _deletedTours = mutableSetOf<String>()

    /**
     * Key for every per-tour load. selectTour accepts only names in the tour list and falls back
     * to the first entry.
     */
    internal val _selectedTour = MutableStateFlow("Standard")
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
     * Position inside manualPlaylist(), not inside waypoints. -1 means no tour play has been
     * chosen yet, and the play methods clamp or wrap it.
     */
    private val _manualIndex = MutableStateFlow(-1)
    val manualIndex: StateFlow<Int> = _manualIndex.asStateFlow()

    private val _manualPlaying = MutableStateFlow(false)
    val manualPlaying: StateFlow<Boolean> = _manualPlaying.asStateFlow()

    private val _manualCurrentName = MutableStateFlow<String?>(null)
    val manualCurrentName: StateFlow<String?> = _manualCurrentName.asStateFlow()

    /**
     * Id of the waypoint in single play. manualPlaySingle sets it when a new one starts, and it is
     * cleared on completion, on manualStop and whenever tour play takes over.
     */
    private val _singlePlayingWaypointId = MutableStateFlow<String?>(null)
    val singlePlayingWaypointId: StateFlow<String?> = _singlePlayingWaypointId.asStateFlow()

    private val _singlePlayingActive = MutableStateFlow(false)
    val singlePlayingActive: StateFlow<Boolean> = _singlePlayingActive.asStateFlow()

    /**
     * Playback defaults of the selected tour, used for new waypoints and for draft imports.
     */
    private val _tourDefaults = MutableStateFlow(TourPlaybackDefaults())
    val tourDefaults: StateFlow<TourPlaybackDefaults> = _tourDefaults.asStateFlow()

    // Live track recording
    val currentTrack: StateFlow<List<GpsTrackPoint>> = TrackRecordingManager.currentTrack
    val isRecording: StateFlow<Boolean> = TrackRecordingManager.isRecording

    // Persisted track of the selected tour
    private val _persistedTrack = MutableStateFlow<List<GpsTrackPoint>>(emptyList())
    val persistedTrack: StateFlow<List<GpsTrackPoint>> = _persistedTrack.asStateFlow()

    internal val _trackDrafts = MutableStateFlow<List<TrackDraft>>(emptyList())
    val trackDrafts: StateFlow<List<TrackDraft>> = _trackDrafts.asStateFlow()

    /** ID des zuletzt beim Stoppen der Aufzeichnung archivierten Track-Drafts. */
    private val _lastSavedDraftId = MutableStateFlow<String?>(null)
    val lastSavedDraftId: StateFlow<String?> = _lastSavedDraftId.asStateFlow()

    // Audio library
    internal val _audioLibrary = MutableStateFlow<List<PlaylistItem>>(emptyList())
    val audioLibrary: StateFlow<List<PlaylistItem>> = _audioLibrary.asStateFlow()

    private val TAG = "WaypointViewModel"

    /**
     * The collectors below run for the view model's lifetime. The three one-shot loads fill the
     * state for the initial Standard selection.
     */
    init {
        viewModelScope.launch {
            repository.waypoints.collect { list ->
                _waypoints.value = list
            }
        }
        viewModelScope.launch {
            // Builds the tour list from stored tours, then every waypoint's tour name, then
            // Standard. Deleted names are removed and each name keeps its first position. Example:
            // stored [Alps, Coast], a waypoint in Lake and Coast deleted give [Alps, Lake,
            // Standard].
            combine(repository.tours, repository.waypoints) { dbTours, wps ->
                (dbTours + wps.map { it.tourName } + "Standard")
                    .filter { it !in _deletedTours }
                    .distinct()
            }.collect { mergedTours ->
                _tourList.value = mergedTours
            }
        }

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
            // Each emission of drafts goes to TrackDraftsCollector, which is handed this view
            // model.
            repository.trackDrafts.collect(TrackDraftsCollector(this@WaypointViewModel))
        }

        viewModelScope.launch {
            // The library lists the tours' local playlist files and the waypoint sounds.
            combine(repository.waypoints, musicStore.settingsFlow) { wps, settings ->
                buildPlaylist(wps, settings)
            }.collect(AudioLibraryCollector(this@WaypointViewModel))
        }

        viewModelScope.launch {
            // On each change of waypoints or music settings, the music manager first syncs its
            // library with the waypoints and then applies the settings together with them.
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

    /**
     * Returns at once. The write happens in upsertAndRegisterTour inside viewModelScope.
     */
    fun upsert(waypoint: Waypoint) {
        viewModelScope.launch {
            upsertAndRegisterTour(waypoint)
        }
    }

    /**
     * Deletion is asynchronous. _waypoints is not touched here and follows the repository flow.
     */
    fun delete(id: String) {
        viewModelScope.launch {
            repository.delete(id)
        }
    }

    /**
     * An active recording is stopped while _selectedTour still holds the old tour, so
     * stopTrackRecording saves the points under the tour they were recorded for.
     */
    fun selectTour(tourName: String) {
        if (TrackRecordingManager.isRecording.value) {
            stopTrackRecording()
        }
        // An unknown name falls back to the first listed tour. With an empty list, the requested
        // name is taken as it is.
        _selectedTour.value = if (tourName in _tourList.value || _tourList.value.isEmpty()) {
            tourName
        } else {
            _tourList.value.first()
        }
        // Manual and single playback belong to the previous tour's playlist, so both are stopped
        // and their state is reset to idle values.
        manualPlayer.stop()
        _manualPlaying.value = false
        _manualCurrentName.value = null
        _manualIndex.value = -1
        _singlePlayingWaypointId.value = null
        _singlePlayingActive.value = false
        // The music manager switches tour immediately. loadMusicSettingsForCurrentTour below calls
        // loadTour again with autoPlay once the settings are read.
        musicManager.loadTour(_selectedTour.value)

        // Musik- und Tour-Settings UND persistierte Aufnahme für die aktive Tour nacheinander laden.
        viewModelScope.launch {
            // The three loads run in sequence in one coroutine, and each reads _selectedTour at
            // the moment it runs.
            loadMusicSettingsForCurrentTour()
            loadTourDefaultsForCurrentTour()
            loadPersistedTrackForCurrentTour()
        }

        // Empties the recorder. loadPersistedTrackForCurrentTour copies a persisted track into the
        // recorder only while it is empty.
        TrackRecordingManager.clearTrack()
    }

    /**
     * Returns false for a name that is blank or already listed after trimming, true otherwise.
     * State changes synchronously and persistence runs afterwards.
     */
    fun addTour(tourName: String): Boolean {
        val trimmedName = tourName.trim()
        if (trimmedName.isBlank()) return false
        if (_tourList.value.contains(trimmedName)) return false

        val newTourList = _tourList.value + trimmedName
        // Re-adding a previously deleted name must lift the filter, or the merge collector would
        // drop it again.
        _deletedTours.remove(trimmedName)
        _tourList.value = newTourList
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
                repository.saveTours(newTourList)
            }.onFailure { e ->
                android.util.Log.e("WaypointViewModel", "Fehler beim Speichern der Tourliste", e)
                // Fehler werden geloggt, blockieren aber nicht die Funktion
            }

            // Musik-Settings und persistierte Aufnahme in der Hintergrundcoroutine laden
            kotlin.runCatching {
                // The music manager is given trimmedName directly. The three helpers read
                // _selectedTour, which was set to trimmedName above.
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

    /**
     * Ignores indexes out of range and moves to the same place. Example: [A, B, C] moved from 0 to
     * 2 gives [B, C, A].
     */
    fun moveTour(fromIndex: Int, toIndex: Int) {
        val list = _tourList.value.toMutableList()
        if (fromIndex !in list.indices || toIndex !in list.indices || fromIndex == toIndex) return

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

    /**
     * fromIndex and toIndex are positions within the selected tour, while the list holds all
     * tours. The move is translated into global positions, so waypoints of other tours keep their
     * places.
     */
    fun moveWaypoint(fromIndex: Int, toIndex: Int) {
        val tour = _selectedTour.value
        val list = _waypoints.value
        // Global positions of the selected tour's waypoints, with a null or blank tour name
        // counted as Standard. Example: [A(t1), B(t2), C(t1), D(t1)] with t1 selected gives [0, 2,
        // 3].
        val tourIndices = list
            .mapIndexedNotNull { idx, wp -> if ((wp.tourName?.ifBlank { "Standard" } ?: "Standard") == tour) idx else null }

        if (fromIndex !in tourIndices.indices || toIndex !in tourIndices.indices) return
        if (fromIndex == toIndex) return

        val mutable = list.toMutableList()
        val globalFrom = tourIndices[fromIndex]

        // Moving to the last slot places the item right after the tour's last waypoint
        val targetGlobalBase = if (toIndex == tourIndices.lastIndex) {
            val lastInTour = tourIndices.findLast { idx ->
                (mutable[idx].tourName?.ifBlank { "Standard" } ?: "Standard") == tour
            } ?: -1
            // mutable is still an unchanged copy here, so lastInTour equals the last entry of
            // tourIndices. Example: moving A from 0 to 2 gives base 4 and the list [B, C, D, A].
            lastInTour + 1
        } else if (fromIndex < toIndex) {
            // Moving down, the item goes after the waypoint now at toIndex.
            tourIndices[toIndex] + 1
        } else {
            // Moving up, the item goes before the waypoint at toIndex. Example: moving D from 2 to
            // 0 gives base 0 and the list [D, A, B, C].
            tourIndices[toIndex]
        }

        val item = mutable.removeAt(globalFrom)
        // Removing the item shifts later positions left by one, so a target behind the removed
        // slot is reduced. Example: moving A from 0 to 1 gives base 3, removal leaves [B, C, D],
        // the target becomes 2, and the result is [B, C, A, D].
        val adjustedTarget = if (globalFrom < targetGlobalBase) targetGlobalBase - 1 else targetGlobalBase
        // Keeps the insertion inside 0..size of the shortened list.
        val safeTarget = adjustedTarget.coerceIn(0, mutable.size)
        mutable.add(safeTarget, item)

        // Published before saving so the new order shows at once. saveAll writes the whole list,
        // other tours included.
        _waypoints.value = mutable
        viewModelScope.launch {
            runCatching { repository.saveAll(mutable) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Speichern der Wegpunkt-Reihenfolge", it) }
        }
    }

    /**
     * Returns true for an unchanged name and false for a blank or already listed one. A true
     * result does not confirm the save, because the rename and the saves run later in a coroutine.
     */
    fun renameTour(oldName: String, newName: String): Boolean {
        val trimmed = newName.trim()
        if (trimmed.isBlank()) return false
        if (trimmed == oldName) return true
        val current = _tourList.value
        if (current.contains(trimmed)) return false
        _deletedTours.remove(trimmed)
        viewModelScope.launch {
            // Built from the list captured before launch, so the renamed tour keeps its position
            // in the order.
            val newList = current.map { if (it == oldName) trimmed else it }
            if (_selectedTour.value == oldName) _selectedTour.value = trimmed
            _tourList.value = newList
            runCatching { repository.saveTours(newList) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Speichern der Tourliste (Umbenennen)", it) }

            // Waypoints whose tour name equals oldName get the new name, with a blank name
            // counting as Standard. The whole list is then saved.
            val updatedWaypoints = _waypoints.value.map { wp ->
                if (wp.tourName?.ifBlank { "Standard" } == oldName) wp.copy(tourName = trimmed) else wp
            }
            runCatching { repository.saveAll(updatedWaypoints) }
                .onFailure { Log.e("WaypointViewModel", "Fehler beim Umbenennen der Tour '$oldName'", it) }
        }
        return true
    }

    /**
     * Standard cannot be deleted and serves as the fallback tour. Returns true for any other name,
     * even one that was not listed.
     */
    fun deleteTour(tourName: String): Boolean {
        if (tourName == "Standard") return false
        // Recorded before the list changes, so the merge collector keeps the name out while
        // waypoints still reference it.
        _deletedTours.add(tourName)
        val currentList = _tourList.value.toMutableList()
        currentList.remove(tourName)
        // Keeps the list non-empty, so newSelected below has a value.
        if (currentList.isEmpty()) currentList.add("Standard")
        _tourList.value = currentList
        val newSelected = currentList.firstOrNull() ?: "Standard"
        // Only deleting the selected tour moves the selection, to the first remaining tour, and
        // stops its playback.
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
                // Waypoints of the deleted tour move to Standard, and its stored GPS track is
                // removed. A failure in this block skips the steps that follow it inside the
                // block.
                val updated = _waypoints.value.map { wp -> if (wp.tourName == tourName) wp.copy(tourName = "Standard") else wp }
                repository.saveAll(updated)
                repository.clearGpsTrack(tourName)
            }.onFailure { Log.e("WaypointViewModel", "Fehler beim Löschen der Tour '$tourName'", it) }
            runCatching {
                // Runs even if the first block failed. The selection may have changed above, so
                // music, defaults and track are reloaded for _selectedTour.
                musicManager.loadTour(_selectedTour.value, true)
                loadMusicSettingsForCurrentTour()
                loadTourDefaultsForCurrentTour()
                loadPersistedTrackForCurrentTour()
            }.onFailure { Log.e("WaypointViewModel", "Fehler beim Laden nach Tour-Löschen", it) }
        }
        return true
    }

    /**
     * Starts WaypointLocationService as a foreground service with the start action and marks it
     * running at once, without waiting for the service.
     */
    fun startService() {
        val app = getApplication<Application>()
        val intent = Intent(app, WaypointLocationService::class.java)
        intent.action = "de.vallerio.ACTION_START"
        app.startForegroundService(intent)
        _serviceRunning.value = true
    }

    /**
     * The stop is sent as an intent with the stop action through startService, and the flag is
     * cleared at once.
     */
    fun stopService() {
        val app = getApplication<Application>()
        val intent = Intent(app, WaypointLocationService::class.java)
        intent.action = "de.vallerio.ACTION_STOP"
        app.startService(intent)
        _serviceRunning.value = false
    }

    /**
     * Lets callers overwrite the flag that startService and stopService set without confirmation.
     */
    fun setServiceRunning(running: Boolean) {
        _serviceRunning.value = running
    }

    /**
     * Exports the in-memory waypoints. A non-null return from the manager is an error text shown
     * to the UI.
     */
    fun exportJson(uri: Uri) {
        viewModelScope.launch {
            val error = ImportExportManager.exportJson(getApplication<Application>(), uri, _waypoints.value)
            if (error != null) _errorMessage.value = error
        }
    }

    // Import von JSON aus einer gewaehlten Datei
    fun importJson(uri: Uri, merge: Boolean) {
        viewModelScope.launch {
            // The manager returns the waypoints and an error text. On error, nothing is saved.
            val (imported, error) = ImportExportManager.importJson(getApplication(), uri)
            if (error != null) {
                _errorMessage.value = error
                return@launch
            }
            if (merge) {
                // Merges by id: existing waypoints keep their order, an imported one with a known
                // id replaces it in place, and new ids are appended. Example: existing [a1, b1]
                // and imported [b2, c2] give [a1, b2, c2].
                val merged = (_waypoints.value.associateBy { it.id }.toMutableMap().apply {
                    imported.forEach { put(it.id, it) }
                }).values.toList()
                repository.saveAll(merged)
            } else {
                // Without merge, the stored waypoints become exactly the imported list.
                repository.saveAll(imported)
            }
            // Tours konsistent halten
            val newTours = imported.map { if (it.tourName.isBlank()) "Standard" else it.tourName }
                .distinct()
            // Imported tour names, with blank mapped to Standard, are appended and removed from
            // the deleted set. The list is saved only if a name was added. Example: current
            // [Standard, Alps] and imported [Alps, Lake] give [Standard, Alps, Lake].
            val current = _tourList.value
            val updated = (current + newTours).distinct()
            _deletedTours.removeAll(newTours)
            if (updated != current) repository.saveTours(updated)
        }
    }

    // GPX-Export in eine vom Nutzer gewaehlte Datei
    fun exportGpx(uri: Uri) {
        viewModelScope.launch {
            // Same contract as exportJson, writing GPX from the in-memory waypoints.
            val error = ImportExportManager.exportGpx(getApplication(), uri, _waypoints.value)
            if (error != null) _errorMessage.value = error
        }
    }

    // GPX Import mit optionalem Merge statt Ersetzen, gleich wie bei JSON
    fun importGpx(uri: Uri, merge: Boolean = false) {
        viewModelScope.launch {
            // Follows the same error, merge-by-id and tour-list rules as importJson. merge
            // defaults to false, which replaces all waypoints.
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
            _deletedTours.removeAll(newTours)
            if (updated != current) repository.saveTours(updated)
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun clearInfo() {
        _infoMessage.value = null
    }

    // Vorschau schliessen ohne etwas zu wiederherzustellen
    fun clearBackupPreview() {
        _backupPreview.value = null
        pendingBackupUri = null
    }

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
            // Each flow is read once with first(), which gives a snapshot of the values stored at
            // this moment.
            val tracksMap = runCatching { repository.gpsTracks.first() }.getOrDefault(emptyMap())
            val defaultsMap = runCatching { repository.tourDefaults.first() }.getOrDefault(emptyMap())
            val settingsMap = runCatching { musicStore.settingsFlow.first() }.getOrDefault(emptyMap())

            val packageInfo = runCatching {
                app.packageManager.getPackageInfo(app.packageName, 0)
            }.getOrNull()
            // Prefers longVersionCode truncated to Int. If reading it throws, the older
            // versionCode is used, and 0 when package info could not be read at all.
            val appVersionCode = if (packageInfo != null) {
                runCatching { packageInfo.longVersionCode.toInt() }.getOrDefault(packageInfo.versionCode)
            } else {
                0
            }

            // BackupInput always receives every source. Which sections go into the ZIP is passed
            // separately as BackupSelection.
            val input = BackupExportManager.BackupInput(
                waypoints = _waypoints.value,
                tours = _tourList.value,
                tourDefaults = defaultsMap,
                gpsTracks = tracksMap,
                musicSettings = settingsMap,
                appVersionName = packageInfo?.versionName ?: "",
                appVersionCode = appVersionCode
            )
            val selection = BackupExportManager.BackupSelection(
                toursAndWaypoints = toursAndWaypoints,
                trackDrafts = trackDrafts,
                mediaAndAtmo = mediaAndAtmo,
                settings = settings
            )

            val result = BackupExportManager.writeBackup(app, uri, selection, input)

            val err = result.errorMessage
            if (err != null) {
                _errorMessage.value = err
            } else {
                // On success, the info text lists the written sections separated by semicolons, or
                // (keine) if there are none. Media copy counts are added when media was selected.
                val written = if (result.sectionsWritten.isEmpty()) "(keine)" else result.sectionsWritten.joinToString("; ")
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
        // Refused while a recording runs, and checked again in confirmBackupImport.
        if (TrackRecordingManager.isRecording.value) {
            _errorMessage.value = "GPS-Track-Aufzeichnung läuft. Bitte zuerst stoppen, bevor ein Backup importiert wird."
            return
        }
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Reading the ZIP manifest is file IO, so it runs on Dispatchers.IO. loadManifestInfo
            // reports failure through errorMessage.
            val info = withContext(Dispatchers.IO) {
                loadManifestInfo(app, uri)
            }
            if (info.errorMessage != null) {
                _errorMessage.value = info.errorMessage
                pendingBackupUri = null
                _backupPreview.value = null
            } else {
                // The URI is remembered only for a readable manifest, and that is what enables
                // confirmBackupImport.
                pendingBackupUri = uri
                _backupPreview.value = BackupPreview(
                    createdAt = info.createdAt,
                    appVersionName = info.appVersionName,
                    sectionToursAndWaypoints = info.sectionsAvailable.toursAndWaypoints,
                    sectionTrackDrafts = info.sectionsAvailable.trackDrafts,
                    sectionMediaAndAtmo = info.sectionsAvailable.mediaAndAtmo,
                    sectionSettings = info.sectionsAvailable.settings
                )
            }
        }
    }

        /**
         * Imports the chosen sections from the previewed backup in four steps. Once the coroutine
         * starts, every path ends by clearing the preview, whether the import succeeds or fails.
         */
        fun confirmBackupImport(
            toursAndWaypoints: Boolean,
            trackDrafts: Boolean,
            mediaAndAtmo: Boolean,
            settings: Boolean,
        ) {
            // A missing URI means loadBackupPreview never succeeded, or an earlier import attempt
            // already cleared it.
            val uri = pendingBackupUri ?: run {
                _errorMessage.value = "Keine Backup-Datei ausgewählt."
                return
            }
            // Checked again because a recording could have started after the preview.
            if (TrackRecordingManager.isRecording.value) {
                _errorMessage.value = "GPS-Track-Aufzeichnung läuft. Bitte zuerst stoppen, bevor ein Backup importiert wird."
                return
            }
            viewModelScope.launch {
                val app = getApplication<Application>()
                // 1) Bestehenden Stand sammeln; nicht lesbare Daten gelten als leer.
                val existingTracks = runCatching { repository.gpsTracks.first() }.getOrDefault(emptyMap())
                val existingDefaults = runCatching { repository.tourDefaults.first() }.getOrDefault(emptyMap())
                val existingMusic = runCatching { musicStore.settingsFlow.first() }.getOrDefault(emptyMap())
                // Tour and waypoint state is snapshotted before the IO step, and the payload builder
                // merges against these values.
                val existingTours = _tourList.value
                val existingWaypoints = _waypoints.value

                // 2) Backup auf dem IO-Dispatcher lesen und mit dem bestehenden Stand zusammenführen.
                val (outcome, importError) = withContext(Dispatchers.IO) {
                    // Any exception from loadImportPayload becomes a null outcome carrying its
                    // message, so both kinds of failure reach the same check below.
                    runCatching {
                        loadImportPayload(
                            ctx = app,
                            uri = uri,
                            toursAndWaypoints = toursAndWaypoints,
                            trackDrafts = trackDrafts,
                            mediaAndAtmo = mediaAndAtmo,
                            settings = settings,
                            existingWps = existingWaypoints,
                            existingTours = existingTours,
                            existingDefaults = existingDefaults,
                            existingTracks = existingTracks,
                            existingMusic = existingMusic,
                        )
                    }.getOrElse {
                        Pair(null, it.message ?: "Backup konnte nicht importiert werden.")
                    }
                }
                // A null outcome and an error text both abort before anything is written.
                if (outcome == null || importError != null) {
                    _errorMessage.value = importError ?: "Backup konnte nicht importiert werden."
                    clearBackupPreview()
                    return@launch
                }

                // 3) Importierte Daten speichern.
                runCatching {
                    // Write order is waypoints, then the tour list only if it differs from the
                    // snapshot, then tour defaults. Defaults are written only with the tours and
                    // waypoints section.
                    if (toursAndWaypoints) {
                        repository.saveAll(outcome.mergedWaypoints)
                        // Imported tours must not stay filtered out by earlier deletions.
                        _deletedTours.removeAll(outcome.mergedTours)
                        if (outcome.mergedTours != existingTours) {
                            repository.saveTours(outcome.mergedTours)
                        }

                        // Tour-Vorgaben schreiben.
                        outcome.tourDefaultsToWrite.forEach { (tour, defaults) ->
                            repository.saveTourDefaults(tour, defaults)
                        }
                    }

                    // Tracks schreiben (nur wenn aktiviert).
                    if (trackDrafts) {
                        // Each entry is saved under its name through saveGpsTrack, the same store
                        // that stopTrackRecording writes and loadPersistedTrackForCurrentTour
                        // reads.
                        outcome.tracksToWrite.forEach { (name, track) ->
                            repository.saveGpsTrack(name, track)
                        }
                    }

                    // Medien/Atmosphäre schreiben (nur wenn aktiviert).
                    if (mediaAndAtmo) {
                        // Settings are saved per tour in musicStore. Its settingsFlow feeds the
                        // audio library and music manager collectors in init.
                        outcome.musicToWrite.forEach { (tour, audio) ->
                            musicStore.save(tour, audio)
                        }
                    }

                    // Tour-Liste/Wegpunkte im ViewModel-State aktualisieren (UI aktualisiert sich).
                    if (toursAndWaypoints) {
                        // Set right after the writes, so the UI shows the merged state without
                        // waiting for the repository flows.
                        _tourList.value = outcome.mergedTours
                        _waypoints.value = outcome.mergedWaypoints
                    }

                    // Auswahl ggf. anpassen.
                    outcome.newTourSelection?.let { newSel ->
                        selectTour(newSel)
                    }
                }.onFailure {
                    // Writes done before the exception stay in place. The error is shown with its
                    // message or class name, and the preview is cleared.
                    _errorMessage.value = "Fehler beim Anwenden des Backups: ${it.localizedMessage ?: it.javaClass.simpleName}"
                    clearBackupPreview()
                    return@launch
                }

                // 4) Info-Meldung zusammensetzen.
                _infoMessage.value = buildSummary(outcome, toursAndWaypoints, trackDrafts, mediaAndAtmo, settings)
                clearBackupPreview()
            }
        }
        /**
         * Builds the info text from bullets for the selected sections: defaults appear only when
         * above zero, and the track distance only when settings was selected and a value exists.
         * Warnings follow as a separate bullet list. Example: two tours, none renamed, and five
         * waypoints give the header followed by bullets Touren: 2 (davon 0 umbenannt) and
         * Wegpunkte: 5.
         */
        private fun buildSummary(
            outcome: BackupImportManager.ImportPayload,
            toursAndWaypoints: Boolean,
            tracks: Boolean,
            music: Boolean,
            settings: Boolean,
        ): String {
            val lines = mutableListOf<String>()
            if (toursAndWaypoints) {
                lines += "Touren: ${outcome.toursImported} (davon ${outcome.toursRenamed} umbenannt)"
                lines += "Wegpunkte: ${outcome.waypointsImported}"
                if (outcome.tourDefaultsImported > 0) lines += "Tour-Vorgaben: ${outcome.tourDefaultsImported}"
            }
            if (tracks) lines += "Track-Entwürfe: ${outcome.tracksImported}"
            if (music) {
                lines += "Begleitmusik: ${outcome.musicSettingsImported}"
                lines += "Mediendateien: ${outcome.mediaExtracted}"
            }
            if (settings && outcome.trackMinDistanceMeters != null) {
                lines += "Einstellungen: GPS-Mindestabstand ${outcome.trackMinDistanceMeters} m vermerkt (read-only)"
            }
            val warnings = if (outcome.warnings.isEmpty()) "" else "\n\nHinweise:\n• " + outcome.warnings.joinToString("\n• ")
            return "Backup-Import abgeschlossen.\n" + lines.joinToString("\n• ", prefix = "• ") + warnings
        }

    /**
     * Publishes the device position as a latitude/longitude pair, or an error text.
     * locationLoading is true for the whole attempt and is reset on every path.
     */
    fun fetchCurrentLocation() {
        viewModelScope.launch {
            _locationLoading.value = true
            // Cleared first so the UI never shows an old position while the request runs.
            _currentLocation.value = null

            val ctx = getApplication<Application>()
            val hasFine = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

            // Either permission is enough. With only coarse permission, the request below uses
            // balanced power accuracy.
            if (!hasFine && !hasCoarse) {
                _errorMessage.value = "Standortberechtigung fehlt. Bitte erteilen Sie die Berechtigung \"Genauer Standort\" in den App-Einstellungen."
                _locationLoading.value = false
                return@launch
            }

            // Check which location providers are enabled
            val locationManager = getApplication<Application>()
                .getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            // Provider state decides whether a fresh fix is requested and which error text is
            // shown when no position is found.
            val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

            try {
                // Step 1: Request a fresh fix with a 15 s timeout; any failure leaves it empty.
                var location: Location? = null
                if (isGpsEnabled || isNetworkEnabled) {
                    val cancellationTokenSource = CancellationTokenSource()
                    val priority = if (hasFine)
                        Priority.PRIORITY_HIGH_ACCURACY
                    else
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    try {
                        // withTimeout cancels the await after 15 s. The finally cancels the token
                        // so the fused client stops the request on timeout, failure or completion,
                        // and the catch turns each of these into no location.
                        location = withTimeout(15_000L) {
                            try {
                                fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource.token).await()
                            } finally {
                                cancellationTokenSource.cancel()
                            }
                        }
                    } catch (e: Throwable) {
                        location = null
                    }
                }

                // Step 2: Fall back to lastLocation (cached) if no fresh fix was obtained
                if (location == null) {
                    try {
                        // Used only when no fresh fix came back. The cached value can itself be
                        // null.
                        location = fusedLocationClient.lastLocation.await()
                    } catch (e: Throwable) {
                        location = null
                    }
                }

                // Without a position, the disabled-service message is chosen when both providers
                // are off. Otherwise a general could-not-locate message is shown.
                if (location != null) {
                    _currentLocation.value = Pair(location.latitude, location.longitude)
                } else if (!isGpsEnabled && !isNetworkEnabled) {
                    _errorMessage.value = "GPS ist deaktiviert. Bitte aktivieren Sie den Standortdienst in den Systemeinstellungen und versuchen Sie es erneut."
                } else {
                    _errorMessage.value = "GPS-Position konnte nicht ermittelt werden. Bitte stellen Sie sicher, dass GPS aktiviert ist und versuchen Sie es im Freien erneut."
                }
            } catch (e: Throwable) {
                // Any other failure in the try block is reported with its message or the exception
                // class name.
                _errorMessage.value = "Standortfehler: ${e.localizedMessage ?: e.javaClass.simpleName}"
            }
            _locationLoading.value = false
        }
    }

    fun clearCurrentLocation() { _currentLocation.value = null }

    /**
     * Recomputed on every call, so positions in _manualIndex refer to the list as it is now. A
     * blank tour name counts as Standard.
     */
    fun manualPlaylist(): List<Waypoint> {
        // Active waypoints with audio of the selected tour.
        val tourName = _selectedTour.value
        return _waypoints.value.filter {
            val t = it.tourName.takeUnless { n -> n.isBlank() } ?: "Standard"
            t == tourName && it.isActive && it.soundUri.isNotBlank()
        }
    }

    /**
     * Toggles tour play over manualPlaylist: it pauses when the player is playing, otherwise it
     * plays the waypoint at the clamped index. Does nothing for an empty playlist and refuses
     * while PTT is active.
     */
    fun manualPlayPause() {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        if (list.isEmpty()) return
        if (pttManager.pttActive.value) {
            _errorMessage.value = "PTT ist aktiv – Wiedergabe wird nach dem PTT-Ende fortgesetzt."
            return
        }
        // A single-waypoint play must not be "resumed" as a tour play.
        if (manualPlayer.isSingleMode) {
            manualPlayer.stop()
            _singlePlayingWaypointId.value = null
            _singlePlayingActive.value = false
        }
        // Pausing ends waypoint audio, so the music manager gets the matching afterValleRio
        // call for the earlier beforeValleRio.
        if (manualPlayer.isPlaying) {
            manualPlayer.pause()
            _manualPlaying.value = false
            musicManager.afterValleRio()
        } else {
            // Clamps the stored position: -1 becomes 0, and an index past a shortened list becomes
            // its last entry. Example: index 5 with three items plays item 2.
            val idx = _manualIndex.value.coerceIn(0, list.size - 1)
            val wp = list[idx]
            _manualIndex.value = idx
            // An unnamed waypoint is labelled with its 1-based playlist position, so index 0 gives
            // Wegpunkt 1.
            _manualCurrentName.value = wp.name.ifBlank { "Wegpunkt ${idx + 1}" }
            _manualPlaying.value = true
            // beforeValleRio comes before each play. The completion callback clears the flag and
            // calls afterValleRio to pair it.
            musicManager.beforeValleRio()
            manualPlayer.play(ctx, wp.soundUri) {
                _manualPlaying.value = false
                musicManager.afterValleRio()
            }
        }
    }

    fun manualPrevious() {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        if (list.isEmpty()) return
        // Leave single-waypoint mode before stepping through the tour.
        if (manualPlayer.isSingleMode) {
            manualPlayer.stop()
            _singlePlayingWaypointId.value = null
            _singlePlayingActive.value = false
        }
        // Wraps to the end. Example: with four items, index 0 or -1 (nothing played yet) goes to
        // 3, and index 2 goes to 1.
        val idx = if (_manualIndex.value <= 0) list.size - 1 else _manualIndex.value - 1
        _manualIndex.value = idx
        val wp = list[idx]
        _manualCurrentName.value = wp.name.ifBlank { "Wegpunkt ${idx + 1}" }
        _manualPlaying.value = true
        musicManager.beforeValleRio()
        manualPlayer.play(ctx, wp.soundUri) {
            _manualPlaying.value = false
            musicManager.afterValleRio()
        }
    }

    fun manualNext() {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        if (list.isEmpty()) return
        // Leave single-waypoint mode before stepping through the tour.
        if (manualPlayer.isSingleMode) {
            manualPlayer.stop()
            _singlePlayingWaypointId.value = null
            _singlePlayingActive.value = false
        }
        // Wraps to the start. Example: with four items, index 3 goes to 0, -1 goes to 0, and an
        // index past a shortened list also restarts at 0.
        val idx = if (_manualIndex.value >= list.size - 1) 0 else _manualIndex.value + 1
        _manualIndex.value = idx
        val wp = list[idx]
        _manualCurrentName.value = wp.name.ifBlank { "Wegpunkt ${idx + 1}" }
        _manualPlaying.value = true
        musicManager.beforeValleRio()
        manualPlayer.play(ctx, wp.soundUri) {
            _manualPlaying.value = false
            musicManager.afterValleRio()
        }
    }

    /**
     * Plays the given playlist position directly. Positions out of range are ignored.
     */
    fun manualPlayAt(index: Int) {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        if (index < 0 || index >= list.size) return
        val wp = list[index]
        _manualIndex.value = index
        _manualCurrentName.value = wp.name.ifBlank { "Wegpunkt ${index + 1}" }
        _manualPlaying.value = true
        musicManager.beforeValleRio()
        manualPlayer.play(ctx, wp.soundUri) {
            _manualPlaying.value = false
            musicManager.afterValleRio()
        }
    }

    /**
     * Stops any manual or single play and calls afterValleRio. _manualIndex is kept, so the next
     * manualPlayPause starts at the same position.
     */
    fun manualStop() {
        manualPlayer.stop()
        _manualPlaying.value = false
        _singlePlayingWaypointId.value = null
        _singlePlayingActive.value = false
        musicManager.afterValleRio()
    }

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
        // Waypoints without a sound are ignored.
        if (soundUri.isBlank()) return

        if (pttManager.pttActive.value) {
            _errorMessage.value = "PTT ist aktiv \u2013 Wiedergabe wird nach dem PTT-Ende fortgesetzt."
            return
        }

        val wpId = waypoint.id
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
            // While the same waypoint plays, the call is treated as a pause on the view-model
            // side: playSingle is called with an empty completion, single play is marked inactive,
            // and background music may resume.
            if (manualPlayer.isPlaying) {
                manualPlayer.playSingle(app, wpId, soundUri) {}
                _singlePlayingActive.value = false
                musicManager.afterValleRio()
            } else {
                // Otherwise the paused waypoint is played again with a completion callback that
                // clears the single-play state, and music yields again through beforeValleRio.
                manualPlayer.playSingle(
                    context = app,
                    waypointId = wpId,
                    soundUri = soundUri,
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
        // A new single play takes over the id and name. The completion callback resets them and
        // pairs the beforeValleRio above with afterValleRio.
        _singlePlayingWaypointId.value = wpId
        _singlePlayingActive.value = true
        _manualCurrentName.value = wpName

        manualPlayer.playSingle(
            context = app,
            waypointId = wpId,
            soundUri = soundUri,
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
        // Reads one emission of the selected tour's settings, clears the music error and reloads
        // the tour with autoPlay. Failures are only logged, and the previous settings stay in
        // place.
        runCatching {
            _musicSettings.value = musicStore.settingsForTour(_selectedTour.value).first()
            _musicError.value = null
            musicManager.loadTour(_selectedTour.value, autoPlay = true)
        }.onFailure {
            Log.e(TAG, "Fehler beim Laden der Musik-Einstellungen", it)
        }
    }

    // --- Abspiel-Modus: Zurücksetzen ---

    fun resetTourPlayCounts() {
        // The tour is captured before launching, so a later tour switch does not redirect the
        // reset.
        val tour = _selectedTour.value
        viewModelScope.launch {
            runCatching {
                val count = repository.resetPlayCountsForTour(tour)
                // Local state is patched only when the repository reports reset waypoints. Tour
                // names are matched with blank counted as Standard.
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
        // The tour is captured before launching, so the repository write, the in-memory patch and
        // the saved defaults all target the same tour.
        val tour = _selectedTour.value
        viewModelScope.launch {
            runCatching {
                repository.applyPlaybackModeForTour(
                    tourName = tour,
                    mode = mode,
                    maxPlayCount = maxPlayCount,
                    resetCounts = resetCounts,
                )
                // Mirrors the repository change in memory: maxPlayCount is kept only for
                // LIMITED_COUNT, and counts drop to 0 only when resetCounts is set.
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
                // The stored defaults fall back to a limit of 3 when none is given. Example: a
                // null maxPlayCount is saved as limit 3 in the defaults, while the waypoints get
                // null.
                val defaults = TourPlaybackDefaults(
                    tourName = tour,
                    playbackMode = mode,
                    maxPlayCount = maxPlayCount ?: 3,
                )
                repository.saveTourDefaults(tour, defaults)
                _tourDefaults.value = defaults
            }.onFailure {
                _errorMessage.value = "Fehler beim Anwenden des Abspiel-Modus: ${it.localizedMessage}"
            }
        }
    }

    private suspend fun loadTourDefaultsForCurrentTour() {
        runCatching {
            val tourName = _selectedTour.value
            // Failures keep the previous defaults and are only logged.
            _tourDefaults.value = repository.getTourDefaults(tourName)
        }.onFailure {
            Log.e(TAG, "Fehler beim Laden der Tour-Vorgaben", it)
        }
    }

    /** Setzt die gemerkte Draft-ID zurück. */
    fun consumeLastSavedDraftId() { _lastSavedDraftId.value = null }

    /**
     * Erstellt einen neuen Wegpunkt mit den aktuell gesetzten Tour-Standardwerten
     * für Wiedergabemodus und Max-Abspielanzahl.
     */
    fun newWaypointWithDefaults(lat: Double, lng: Double, tour: String): de.vallerio.data.Waypoint {
        // Defaults come from _tourDefaults, which holds the selected tour's values whichever tour
        // is passed. A blank tour becomes Standard, and the limit is set only for LIMITED_COUNT.
        val d = _tourDefaults.value
        return de.vallerio.data.Waypoint(
            latitude               = lat,
            longitude              = lng,
            tourName               = tour.ifBlank { "Standard" },
            playbackMode           = d.playbackMode,
            maxPlayCount           = if (d.playbackMode == de.vallerio.data.PlaybackMode.LIMITED_COUNT) d.maxPlayCount else null
        )
    }

    /**
     * Updates local state at once. The music manager persists and applies the settings for the
     * selected tour.
     */
    fun saveMusicSettings(settings: TourAudioSettings) {
        _musicSettings.value = settings
        _musicError.value    = null
        // Settings speichern und anwenden
        musicManager.saveAndApplySettings(_selectedTour.value, settings)
    }

    /**
     * Refuses when music is disabled or the configured source is empty. Otherwise it toggles based
     * on the player's own isPlaying, loading the current settings into the player before starting.
     */
    fun toggleMusicPlayback() {
        val s = _musicSettings.value
        if (!s.enabled) { _musicError.value = "Begleitmusik ist nicht aktiviert."; return }
        when (s.sourceType) {
            MusicSourceType.LOCAL_PLAYLIST ->
                if (s.localPlaylist.isEmpty()) { _musicError.value = "Keine Musikquelle konfiguriert. Bitte zuerst Begleitmusik einrichten."; return }
            MusicSourceType.STREAM_URL ->
                if (s.effectiveStreamPlaylist.isEmpty()) { _musicError.value = "Keine Musikquelle konfiguriert. Bitte zuerst Begleitmusik einrichten."; return }
        }
        _musicError.value = null
        if (musicManager.player.isPlaying) {
            musicManager.pauseMusic()
            _musicPlaying.value = false
        } else {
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
        // Forwards to the shared TrackRecordingManager, whose currentTrack this view model
        // exposes.
        TrackRecordingManager.addPoint(lat, lng)
    }

    fun startTrackRecording() {
        // Recording is tied to the tour selected when it starts.
        TrackRecordingManager.startRecording(getApplication<Application>(), _selectedTour.value)
    }

    fun stopTrackRecording() {
        // Points and tour are captured before stopRecording, so the saved data reflects the state
        // at the moment of stopping. An empty track saves nothing.
        val pointsBeforeStop = TrackRecordingManager.currentTrack.value
        val tourSnapshot     = _selectedTour.value   // Tour zum Zeitpunkt des Stopps merken
        TrackRecordingManager.stopRecording(getApplication<Application>())
        if (pointsBeforeStop.isNotEmpty()) {
            // The two saves are in separate try blocks, so a failed raw-track save still archives
            // the draft, and the reverse.
            viewModelScope.launch {
                // 1. GPS-Rohdaten im Repository ablegen.
                try {
                    repository.saveGpsTrack(tourSnapshot, pointsBeforeStop)
                    _persistedTrack.value = pointsBeforeStop
                } catch (t: Throwable) {
                    android.util.Log.e("WaypointViewModel", "Fehler beim Speichern des GPS-Tracks", t)
                }
                // 2. Zusätzlich als Track-Draft archivieren und dessen ID merken.
                try {
                    val draft = de.vallerio.data.TrackDraft(
                        name      = defaultDraftName(tourSnapshot),
                        sourceTourName = tourSnapshot,
                        points    = pointsBeforeStop
                    )
                    repository.addTrackDraft(draft)
                    // The id stays exposed until consumeLastSavedDraftId resets it.
                    _lastSavedDraftId.value = draft.id
                } catch (t: Throwable) {
                    android.util.Log.e("WaypointViewModel", "Fehler beim Archivieren des Drafts", t)
                }
            }
        }
    }

    private fun defaultDraftName(tour: String): String {
        // Names drafts as the tour, a middle dot, and the current time formatted yyyy-MM-dd HH:mm
        // in the default locale.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        return "$tour · ${sdf.format(java.util.Date())}"
    }

    // ── Track drafts ─────────────────────────────────────────────────────────

    fun saveDraft(draft: de.vallerio.data.TrackDraft) {
        viewModelScope.launch {
            try {
                // Stamps updatedAt with the current time before the upsert.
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

    /**
     * Importiert einen Track-Draft als Wegpunkte.
     * Gibt die Anzahl der neu angelegten Wegpunkte zurück.
     */
    fun importDraftAsWaypoints(draft: TrackDraft, targetTour: String): Int {
        // Blocked during recording, and returns 0 in that case.
        if (isRecording.value) {
            _errorMessage.value = "Während der Aufzeichnung kann nicht importiert werden."
            return 0
        }

        val normalizedTour = targetTour.ifBlank { "Standard" }

        // Marked indexes are used in ascending order. Without marks, every point becomes a
        // waypoint.
        val indexes = if (draft.markedIndexes.isNotEmpty()) {
            draft.markedIndexes.sorted()
        } else {
            draft.points.indices.toList()
        }

        if (indexes.isEmpty()) return 0

        val defaults = _tourDefaults.value
        val baseName = draft.name.ifBlank { "Draft" }

        // Indexes outside the points are skipped, but numbering follows the position in indexes.
        // Example: marks [5, 2, 99] with 10 points give #1 at point 2 and #2 at point 5, and the
        // call returns 2.
        val createdWaypoints = indexes.mapIndexedNotNull { idx, pointIndex ->
            val pt = draft.points.getOrNull(pointIndex) ?: return@mapIndexedNotNull null
            Waypoint(
                name = "$baseName #${idx + 1}",
                latitude = pt.latitude,
                longitude = pt.longitude,
                tourName = normalizedTour,
                playbackMode = defaults.playbackMode,
                maxPlayCount = if (defaults.playbackMode == PlaybackMode.LIMITED_COUNT) {
                    defaults.maxPlayCount
                } else null,
                playCount = 0
            )
        }

        // Saving runs after the method has returned its count. The new waypoints are appended to
        // the current list, and the tour is registered if it is missing.
        viewModelScope.launch {
            runCatching {
                val current = _waypoints.value.toMutableList()
                current.addAll(createdWaypoints)
                repository.saveAll(current)

                val tours = _tourList.value
                _deletedTours.remove(normalizedTour)
                if (!tours.contains(normalizedTour)) {
                    repository.saveTours(tours + normalizedTour)
                }
            }.onFailure { e ->
                _errorMessage.value = "Fehler beim Importieren: ${e.localizedMessage}"
            }
        }

        return createdWaypoints.size
    }

    /**
     * Löscht den aktuellen GPS-Track (in-memory und persistiert).
     */
    fun clearTrack() {
        // Aufzeichnung stoppen falls aktiv
        if (TrackRecordingManager.isRecording.value) {
            // Stops through TrackRecordingManager directly, not stopTrackRecording, so the current
            // points are neither saved nor archived as a draft.
            TrackRecordingManager.stopRecording(getApplication())
        }

        // In-Memory löschen
        TrackRecordingManager.clearTrack()

        // Persistiert löschen
        _persistedTrack.value = emptyList()

        // Aus Repository löschen
        val currentTour = _selectedTour.value
        // The tour is captured before launching, so the delete targets the tour selected when
        // clearTrack was called.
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
            val allTracks = repository.gpsTracks.first()
            // gpsTracks maps tour names to points. A tour without an entry gets an empty track.
            _persistedTrack.value = allTracks[_selectedTour.value] ?: emptyList()

            // Falls persistierter Track vorhanden und noch kein Track geladen: in TrackRecordingManager laden
            if (_persistedTrack.value.isNotEmpty() && TrackRecordingManager.currentTrack.value.isEmpty()) {
                TrackRecordingManager.setTrack(_persistedTrack.value)
            }
        }.onFailure { e ->
            Log.e("WaypointViewModel", "Fehler beim Laden des GPS-Tracks", e)
        }
    }

    /**
     * Undoes the registration made when manualPlayer was created, then frees the player.
     */
    override fun onCleared() {
        super.onCleared()
        ValleRioInterruptionCoordinator.unregister(ValleRioInterruptionCoordinator.Source.MANUAL)
        manualPlayer.release()
    }

    /**
     * Manifest details shown before import. The section flags tell which parts the backup contains
     * and are filled from sectionsAvailable in loadBackupPreview.
     */
    data class BackupPreview(
        val createdAt: String?,
        val appVersionName: String?,
        val sectionToursAndWaypoints: Boolean,
        val sectionTrackDrafts: Boolean,
        val sectionMediaAndAtmo: Boolean,
        val sectionSettings: Boolean
    )
}
