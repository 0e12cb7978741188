package de.vallerio.service

import android.content.Context
import android.content.Intent
import de.vallerio.data.GpsTrackPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton-Zustandsverwaltung für die GPS-Track-Aufzeichnung.
 *
 * Wird vom [TrackRecordingService] genutzt,
 * um den laufenden Aufzeichnungsstatus und den GPS-Track zu teilen.
 */
object TrackRecordingManager {

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _currentTrack = MutableStateFlow<List<GpsTrackPoint>>(emptyList())
    val currentTrack: StateFlow<List<GpsTrackPoint>> = _currentTrack.asStateFlow()

    private val _recordingTourName = MutableStateFlow<String?>(null)
    val recordingTourName: StateFlow<String?> = _recordingTourName.asStateFlow()

    /** Startet die GPS-Track-Aufzeichnung (leitet an TrackRecordingService weiter). */
    fun startRecording(context: Context, tourName: String) {
        // Old points are dropped here because the service saves whatever is in currentTrack when
        // recording stops. Without this, the previous tour's points would be stored with the new
        // tour.
        _currentTrack.value = emptyList()
        _isRecording.value = true
        _recordingTourName.value = tourName

        val intent = Intent(context, TrackRecordingService::class.java).apply {
            action = TrackRecordingService.ACTION_START
            putExtra(TrackRecordingService.EXTRA_TOUR_NAME, tourName)
        }
        context.startForegroundService(intent)
    }

    /** Stoppt die GPS-Track-Aufzeichnung (leitet an TrackRecordingService weiter). */
    fun stopRecording(context: Context) {
        // The track is kept on stop so the service can still read and save it after this call.
        _isRecording.value = false
        _recordingTourName.value = null

        val intent = Intent(context, TrackRecordingService::class.java).apply {
            action = TrackRecordingService.ACTION_STOP
        }
        context.startService(intent)
    }

    /** Fügt einen neuen GPS-Punkt hinzu (wird vom [TrackRecordingService] aufgerufen). */
    fun addPoint(lat: Double, lng: Double) {
        val point = GpsTrackPoint(lat, lng)
        // A new list is assigned instead of changing the old one, so the StateFlow sees a
        // different value and emits it. Each point copies the whole list.
        _currentTrack.value = _currentTrack.value + point
    }

    /** Setzt den Aufzeichnungs-Status direkt ohne Kontext (für interne Nutzung). */
    fun setRecording(recording: Boolean) {
        _isRecording.value = recording
        if (!recording) {
            _recordingTourName.value = null
        }
    }

    /** Setzt den aktuellen Track (z.B. aus vorhandenen Daten laden). */
    fun setTrack(points: List<GpsTrackPoint>) {
        _currentTrack.value = points
    }

    /** Löscht den aktuellen Track und setzt den Aufzeichnungs-Status zurück. */
    fun clearTrack() {
        _currentTrack.value = emptyList()
        _isRecording.value = false
        _recordingTourName.value = null
    }
}
