package de.vallerio.service

import android.content.Context
import android.util.Log
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hält die Begleitmusik einer Führung: den [BackgroundMusicPlayer] und die Einstellungen der
 * geladenen Tour, die der Player jeweils mitbekommt. Eine Instanz pro Prozess, damit ViewModel,
 * WaypointLocationService und AtmoResumeManager denselben Zustand sehen.
 */
class BackgroundMusicManager private constructor(private val appContext: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val store = TourMusicStore(appContext)

    val player = BackgroundMusicPlayer(appContext)

    private var settings = TourAudioSettings()

    /** Einstellungen der geladenen Tour; dieselben, die der Player hat. */
    val currentSettings: TourAudioSettings get() = settings

    private var loadedTour: String? = null
    private var resumeOnAutoPlay = false

    fun setCurrentSettings(settings: TourAudioSettings) {
        this.settings = settings
        player.loadSettings(settings)
    }

    /**
     * Lädt die Einstellungen der Tour. Musik einer anderen Tour läuft nicht unter dieser weiter;
     * lief sie, startet autoPlay an ihrer Stelle die Musik dieser Tour.
     */
    fun loadTour(tourName: String, autoPlay: Boolean = false) {
        scope.launch {
            val loaded = runCatching { store.settingsForTour(tourName).first() }
                .onFailure { Log.e(TAG, "Einstellungen für '$tourName' nicht lesbar", it) }
                .getOrNull() ?: return@launch
            if (tourName != loadedTour) {
                loadedTour = tourName
                resumeOnAutoPlay = player.isPlaying
                if (player.hasContent) player.stop()
            }
            setCurrentSettings(loaded)
            if (autoPlay && resumeOnAutoPlay) {
                resumeOnAutoPlay = false
                if (loaded.enabled) AtmoPlaybackService.start(appContext, loaded)
            }
        }
    }

    fun saveAndApplySettings(tourName: String, settings: TourAudioSettings) {
        scope.launch {
            runCatching { store.save(tourName, settings) }
                .onFailure { Log.e(TAG, "Einstellungen für '$tourName' nicht gespeichert", it) }
        }
        if (tourName == loadedTour) apply(settings)
    }

    /** Übernimmt die gespeicherten Einstellungen der geladenen Tour. */
    fun applySettings(settings: Map<String, TourAudioSettings>, waypoints: List<Waypoint>) {
        val tour = loadedTour ?: return
        apply(settings[tour] ?: TourAudioSettings())
    }

    /** Die Audio-Bibliothek baut das ViewModel; der Manager hält keine eigene. */
    fun syncLibrary(waypoints: List<Waypoint>) {}

    fun startMusic() = player.play()
    fun pauseMusic() = player.pause()
    fun stopMusic() = player.stop()
    fun nextTrack() = player.next()
    fun previousTrack() = player.previous()

    fun beforeValleRio() = player.beforeValleRio(settings)
    fun afterValleRio() = player.afterValleRio(settings)

    private fun apply(settings: TourAudioSettings) {
        if (settings == this.settings) return
        setCurrentSettings(settings)
        // Music switched off for the tour does not play on.
        if (!settings.enabled && player.hasContent) player.stop()
    }

    companion object {
        private const val TAG = "BackgroundMusicManager"

        @Volatile
        private var instance: BackgroundMusicManager? = null

        fun getInstance(context: Context): BackgroundMusicManager {
            return instance ?: synchronized(this) {
                instance ?: BackgroundMusicManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
