package de.vallerio.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import de.vallerio.data.Waypoint
import de.vallerio.service.BackgroundMusicManager
import de.vallerio.service.LivePttManager
import de.vallerio.service.ManualAudioPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

class WaypointViewModel(application: Application) : AndroidViewModel(application) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(application)
    private val musicManager      = BackgroundMusicManager(application)
    private val pttManager        = LivePttManager(application)
    private val manualPlayer      = ManualAudioPlayer(application)

    private val _waypoints = MutableStateFlow<List<Waypoint>>(emptyList())
    private val _selectedTour = MutableStateFlow("Standard")

    // Error / status
    private val _errorMessage = MutableStateFlow("")

    private val _currentLocation = MutableStateFlow<Pair<Double, Double>?>(null)

    private val _locationLoading = MutableStateFlow(false)

    // Manual playlist (navigation bar control).
    private val _manualIndex = MutableStateFlow(0)

    private val _manualPlaying = MutableStateFlow(false)

    private val _manualCurrentName = MutableStateFlow("")

    // Single-waypoint play state (only meaningful while
    // manualPlayer.isSingleMode).
    private val _singlePlayingWaypointId = MutableStateFlow<String?>(null)

    private val _singlePlayingActive = MutableStateFlow(false)

    fun fetchCurrentLocation() {
        viewModelScope.launch {
            _locationLoading.value = true
            // Cleared first so observers never see a previous position while a new fetch is
            // loading.
            _currentLocation.value = null

            val ctx = getApplication<Application>()
            val hasFine = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (!hasFine && !hasCoarse) {
                _errorMessage.value = "Standortberechtigung fehlt. Bitte erteilen Sie die Berechtigung \"Genauer Standort\" in den App-Einstellungen."
                _locationLoading.value = false
                return@launch
            }

            // Check which location providers are enabled
            val locationManager = getApplication<Application>()
                .getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

            try {
                // Step 1: Request a fresh fix with a 15 s timeout; any failure leaves it empty.
                var location: Location? = null
                // With both providers off no fresh fix is requested, but the cached lastLocation
                // is still tried below.
                if (isGpsEnabled || isNetworkEnabled) {
                    val cancellationTokenSource = CancellationTokenSource()
                    // Only the fine permission allows high accuracy; with coarse alone a balanced
                    // request is made.
                    val priority = if (hasFine)
                        Priority.PRIORITY_HIGH_ACCURACY
                    else
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    try {
                        // On timeout withTimeout throws, the catch below turns that into null, and
                        // Step 2 then tries the cached location instead of reporting an error.
                        location = withTimeout(15_000L) {
                            try {
                                fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource.token).await()
                            } finally {
                                // Cancelled in finally so the pending location request is released
                                // whether the fix arrives, fails, or the timeout aborts the await.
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
                        location = fusedLocationClient.lastLocation.await()
                    } catch (e: Throwable) {
                        location = null
                    }
                }

                // The two error texts differ only by provider state: both off means location
                // services are disabled, otherwise a fix simply could not be obtained.
                if (location != null) {
                    _currentLocation.value = Pair(location.latitude, location.longitude)
                } else if (!isGpsEnabled && !isNetworkEnabled) {
                    _errorMessage.value = "GPS ist deaktiviert. Bitte aktivieren Sie den Standortdienst in den Systemeinstellungen und versuchen Sie es erneut."
                } else {
                    _errorMessage.value = "GPS-Position konnte nicht ermittelt werden. Bitte stellen Sie sicher, dass GPS aktiviert ist und versuchen Sie es im Freien erneut."
                }
            } catch (e: Throwable) {
                _errorMessage.value = "Standortfehler: ${e.localizedMessage ?: e.javaClass.simpleName}"
            }
            // Reached on every path except the missing-permission return, which resets the flag
            // itself.
            _locationLoading.value = false
        }
    }

    fun clearCurrentLocation() { _currentLocation.value = null }

    fun manualPlaylist(): List<Waypoint> {
        // Active waypoints with audio of the selected tour.
        val tourName = _selectedTour.value
        return _waypoints.value.filter {
            // A blank tour name counts as "Standard", the same as the default selected tour.
            val t = it.tourName.takeUnless { n -> n.isBlank() } ?: "Standard"
            t == tourName && it.isActive && it.soundUri.isNotBlank()
        }
    }

    fun manualPlayPause() {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        if (list.isEmpty()) return
        // While PTT is active nothing is started or stopped, including a running single-waypoint
        // play.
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
            // Clamps a stale index if the playlist shrank, e.g. index 5 with 3 entries plays entry
            // 2; the list is non-empty here.
            val idx = _manualIndex.value.coerceIn(0, list.size - 1)
            val wp = list[idx]
            _manualIndex.value = idx
            // Fallback name is 1-based: index 0 shows "Wegpunkt 1".
            _manualCurrentName.value = wp.name.ifBlank { "Wegpunkt ${idx + 1}" }
            _manualPlaying.value = true
            musicManager.beforeValleRio()
            // Runs when playback finishes; it clears the playing flag and lets background music
            // resume.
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
        // Wraps around: stepping back from the first entry plays the last one.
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
        // Wraps to the first entry after the last, and also when the index is past the end because
        // the playlist shrank.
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

    fun manualPlayAt(index: Int) {
        val ctx = getApplication<Application>()
        val list = manualPlaylist()
        // An out-of-range index is ignored, leaving the current index and play state unchanged.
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
     * Resets tour and single-waypoint state together; the index is kept, so the next play starts
     * at the same entry.
     */
    fun manualStop() {
        manualPlayer.stop()
        _manualPlaying.value = false
        _singlePlayingWaypointId.value = null
        _singlePlayingActive.value = false
        musicManager.afterValleRio()
    }

}
