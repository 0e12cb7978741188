/*
 * Keeps one shared manager that tracks whether live push-to-talk is running and drives
 * LivePttService through start and stop intents. Routing settings flow from AudioRoutingStore into
 * a StateFlow, and startPtt reads it to pass the chosen device IDs to the service. A start that
 * proceeds first pauses waypoint and atmosphere audio. A stop that proceeds, or a failed start,
 * resumes it, so PTT interruptions reach AtmoResumeManager in start/end pairs. Device lists and a
 * status message are exposed as read-only StateFlows.
 */
package de.vallerio.service

import android.content.Context
import android.content.Intent
import android.util.Log

import de.vallerio.data.AudioRoutingSettings
import de.vallerio.data.AudioRoutingStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * LivePttManager - Verwaltet den Live-PTT-Status und koordiniert Audioänderungen
 * 
 * Meldet PTT-Unterbrechungen an de.vallerio.service.AtmoResumeManager.
 */
class LivePttManager private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "LivePttManager"
        
        @Volatile
        private var INSTANCE: LivePttManager? = null
        
        fun getInstance(context: Context): LivePttManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists.
            // Holding applicationContext means no Activity context is retained by the singleton.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LivePttManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * SupervisorJob keeps a failed save coroutine from cancelling the long-running settings
     * collector. Main means flow updates happen on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val store = AudioRoutingStore(appContext)
    
    // PTT-Status
    private val _pttActive = MutableStateFlow(false)
    val pttActive: StateFlow<Boolean> = _pttActive.asStateFlow()
    
    // Routing-Einstellungen
    private val _routingSettings = MutableStateFlow(AudioRoutingSettings())
    val routingSettings: StateFlow<AudioRoutingSettings> = _routingSettings.asStateFlow()
    
    // Verfügbare Geräte
    private val _inputDevices = MutableStateFlow<List<de.vallerio.service.AudioDeviceItem>>(emptyList())
    val inputDevices: StateFlow<List<de.vallerio.service.AudioDeviceItem>> = _inputDevices.asStateFlow()
    
    private val _outputDevices = MutableStateFlow<List<de.vallerio.service.AudioDeviceItem>>(emptyList())
    val outputDevices: StateFlow<List<de.vallerio.service.AudioDeviceItem>> = _outputDevices.asStateFlow()
    
    // Status & Fehler
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val atmoResume = AtmoResumeManager.getInstance(appContext)

    init {
        // Lade gespeicherte Einstellungen beim Start
        scope.launch {
            // This collection runs until release cancels the scope. Before its first emission,
            // startPtt sees the default AudioRoutingSettings().
            store.settings.collect { settings ->
                _routingSettings.value = settings
            }
        }
    }

    /**
     * Startet den PTT-Live-Modus
     * 
     * Startet den LivePttService mit den konfigurierten Geräten.
     */
    fun startPtt() {
        // Without this guard a second start would call pauseAtmo again, leaving one interrupt
        // start without a matching end.
        if (_pttActive.value) {
            Log.d(TAG, "PTT bereits aktiv – kein Neustart")
            return
        }

        // Atmo pausieren
        pauseAtmo()

        // Audio is paused before the service is started, so the failure branch below only has to
        // restore it.
        val settings = _routingSettings.value
        val serviceIntent = Intent(appContext, LivePttService::class.java).apply {
            action = LivePttService.ACTION_START_PTT
            
            // Gerät an Service übergeben
            settings.selectedInputDeviceId?.let { deviceId ->
                putExtra(LivePttService.EXTRA_INPUT_DEVICE_ID, deviceId)
            }
            // An ID is sent only when it is non-null, so an unset device reaches the service as a
            // missing extra.
            settings.selectedOutputDeviceId?.let { deviceId ->
                putExtra(LivePttService.EXTRA_OUTPUT_DEVICE_ID, deviceId)
            }
        }
        
        // The active flag is set only if startForegroundService returns without throwing. On a
        // throw, the message and restoreAtmo undo the start.
        runCatching {
            appContext.startForegroundService(serviceIntent)
            _pttActive.value = true
            _statusMessage.value = null
            Log.i(TAG, "PTT gestartet")
        }.onFailure { error ->
            Log.e(TAG, "PTT konnte nicht gestartet werden", error)
            _statusMessage.value = "PTT-Fehler: ${error.localizedMessage ?: error.javaClass.simpleName}"
            restoreAtmo()
        }
    }

    /**
     * Stoppt den PTT-Live-Modus
     * 
     * Stoppt den LivePttService.
     */
    fun stopPtt() {
        // Returning here keeps restoreAtmo from running without an earlier pauseAtmo.
        if (!_pttActive.value) {
            return
        }

        val serviceIntent = Intent(appContext, LivePttService::class.java).apply {
            action = LivePttService.ACTION_STOP_PTT
        }
        
        runCatching {
            appContext.startService(serviceIntent)
        }.onFailure { error ->
            Log.w(TAG, "Fehler beim Stoppen des PTT-Service", error)
        }
        
        // State is cleared and audio restored even if delivering the stop intent failed, so the
        // manager always ends up inactive.
        _pttActive.value = false
        _statusMessage.value = null

        // Atmo fortsetzen
        restoreAtmo()
        Log.i(TAG, "PTT gestoppt")
    }

    /**
     * Toggle PTT-Status
     */
    fun togglePtt() {
        if (_pttActive.value) {
            stopPtt()
        } else {
            startPtt()
        }
    }

    /**
     * Lade verfügbare Audio-Geräte neu
     */
    fun refreshDevices() {
        // Both lists are replaced, not merged, and change only when this method is called.
        _inputDevices.value = AudioDeviceManager.getInputDevices(appContext)
        _outputDevices.value = AudioDeviceManager.getOutputDevices(appContext)
        Log.d(TAG, "Geräte neu geladen: ${_inputDevices.value.size} Eingabe, ${_outputDevices.value.size} Ausgabe")
    }

    /**
     * Speichere Routing-Einstellungen
     */
    fun saveRoutingSettings(settings: AudioRoutingSettings) {
        // The in-memory value updates at once, while persistence is asynchronous. If saving fails
        // it is only logged, and the new value stays in memory.
        _routingSettings.value = settings
        scope.launch {
            runCatching {
                store.save(settings)
                Log.i(TAG, "Routing-Einstellungen gespeichert: Input=${settings.selectedInputDeviceId}, Output=${settings.selectedOutputDeviceId}")
            }.onFailure { error ->
                Log.e(TAG, "Fehler beim Speichern der Routing-Einstellungen", error)
            }
        }
    }

    /**
     * Lösche Status-Meldung
     */
    fun clearStatus() {
        _statusMessage.value = null
    }

    /**
     * Gibt alle Ressourcen frei
     */
    fun release() {
        // PTT is stopped before the scope is cancelled so audio is restored. Clearing INSTANCE
        // makes the next getInstance build a fresh manager.
        if (_pttActive.value) {
            stopPtt()
        }
        scope.cancel()
        INSTANCE = null
    }

    private fun pauseAtmo() {
        // AtmoResumeManager is notified before the coordinator, and restoreAtmo does these steps
        // in reverse order. A coordinator failure is logged and does not stop PTT.
        atmoResume.notifyInterruptStart(AtmoResumeManager.Source.PTT)
        runCatching { ValleRioInterruptionCoordinator.beginInterruption() }
            .onFailure { Log.w(TAG, "Konnte Wegpunkt-Audio nicht pausieren (PTT-Start)", it) }
    }

    private fun restoreAtmo() {
        runCatching { ValleRioInterruptionCoordinator.endInterruption() }
            .onFailure { Log.w(TAG, "Konnte Wegpunkt-Audio nicht fortsetzen (PTT-Ende)", it) }
        atmoResume.notifyInterruptEnd(AtmoResumeManager.Source.PTT)
    }
}
