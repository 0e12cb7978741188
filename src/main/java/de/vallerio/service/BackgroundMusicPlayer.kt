/*
 * Controls the tour's background music by sending commands to AtmoPlaybackService and reading its
 * shared state flow; no audio is played here. play uses the settings stored by loadSettings, while
 * the waypoint hooks take their settings as arguments. beforeValleRio and afterValleRio work as a
 * pair: the first records whether music was playing and sets a suppression flag, and the second
 * consumes that flag and restores playback according to the configured behavior. Volume fades run
 * as one coroutine held in fadeJob, and each new fade, pause or stop cancels the one before it.
 */
package de.vallerio.service

import android.content.Context
import android.util.Log
import de.vallerio.data.MusicSourceType
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.WaypointMusicBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Verwaltet die Hintergrundmusik innerhalb einer Führung.
 *
 * Die eigentliche Wiedergabe läuft im AtmoPlaybackService; BackgroundMusicPlayer
 * steuert ihn über dessen Kommandos und liest seinen Zustand.
 */
class BackgroundMusicPlayer(private val context: Context) {

    /**
     * SupervisorJob keeps one failed fade from cancelling the scope, and the Main dispatcher runs
     * fade steps and their field writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Wiedergabezustand des AtmoPlaybackService. */
    val playbackState: StateFlow<MusicPlaybackState> = AtmoPlaybackService.state

    /**
     * Both properties read the service's current state snapshot on every access rather than
     * caching it.
     */
    val hasContent: Boolean get() = playbackState.value.hasContent
    val isPlaying: Boolean get() = playbackState.value.isPlaying

    private var currentSettings: TourAudioSettings? = null
    /**
     * normalVolume is the level that ducking and fade-in return to. lastSetVolume is the level
     * last sent to the service, including intermediate fade steps, and each fade starts from it.
     */
    private var normalVolume: Float = 1.0f
    internal var lastSetVolume: Float = 1.0f

    private var wasPlayingBeforeWaypoint = false
    private var waypointSuppressed = false

    private var fadeJob: Job? = null

    // ── Einstellungen laden ────────────────────────────────────────────────

    fun loadSettings(settings: TourAudioSettings) {
        currentSettings = settings
        // Only normalVolume is reset here. lastSetVolume keeps whatever value was last sent to the
        // service.
        normalVolume = 1.0f
    }

    // ── Steuerung ─────────────────────────────────────────────────────────

    fun play() {
        // Returns silently without settings or when music is disabled. An empty source list for
        // the selected type only logs a warning.
        val settings = currentSettings ?: return
        if (!settings.enabled) return
        when (settings.sourceType) {
            MusicSourceType.LOCAL_PLAYLIST -> if (settings.localPlaylist.isEmpty()) {
                Log.w(TAG, "play(): keine Quelle konfiguriert"); return
            }
            MusicSourceType.STREAM_URL ->
                if (settings.effectiveStreamPlaylist.isEmpty()) {
                    Log.w(TAG, "play(): keine Quelle konfiguriert"); return
                }
        }

        // When the service already has content, it resumes instead of starting again, so the
        // position in the playlist is kept.
        if (hasContent) {
            AtmoPlaybackService.resume(context)
        } else {
            buildPlayer(settings)
        }
    }

    fun pause() {
        // The fade is cancelled first so it sends no more volume steps after the pause. A pending
        // fadeOut also never reaches its onDone callback.
        cancelFade()
        AtmoPlaybackService.pause(context)
    }

    fun stop() {
        cancelFade()
        AtmoPlaybackService.stop(context)
    }

    fun next() {
        AtmoPlaybackService.next(context)
    }

    fun previous() {
        AtmoPlaybackService.previous(context)
    }

    fun setVolume(volume: Float) {
        // Clamped before storing, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        lastSetVolume = volume.coerceIn(0f, 1f)
        // The user's level is what ducking and fading return to.
        normalVolume = lastSetVolume
        AtmoPlaybackService.setVolume(context, lastSetVolume)
    }

    fun release() {
        // Cancelling the scope ends any running fade before the service is stopped.
        scope.cancel()
        AtmoPlaybackService.stop(context)
    }

    // ── Waypoint-Audio startet ────────────────────────────────────────────

    fun beforeValleRio(settings: TourAudioSettings) {
        if (!settings.enabled) return
        // Captured before the hasContent check, so afterValleRio can tell "was playing" from
        // "never started" and decide on auto-start.
        wasPlayingBeforeWaypoint = isPlaying
        // Set even when nothing is loaded yet, so the matching afterValleRio can still
        // auto-start music.
        waypointSuppressed = true
        if (!hasContent) return

        when (settings.behavior) {
            WaypointMusicBehavior.CONTINUE_UNDERLAY -> { /* keine Änderung */ }
            WaypointMusicBehavior.DUCK_UNDERLAY -> {
                if (wasPlayingBeforeWaypoint) fadeToVolume(settings.duckVolume, settings.fadeDurationMs)
            }
            WaypointMusicBehavior.PAUSE_RESUME -> {
                if (wasPlayingBeforeWaypoint) pause()
            }
            WaypointMusicBehavior.FADE_OUT_IN -> {
                if (wasPlayingBeforeWaypoint) {
                    fadeOut(settings.fadeDurationMs) {
                        AtmoPlaybackService.pause(context)
                    }
                }
            }
        }
    }

    // ── Waypoint-Audio endet ──────────────────────────────────────────────

    fun afterValleRio(settings: TourAudioSettings) {
        // The flag is cleared even when music is disabled, so a later call does not act on a stale
        // suppression.
        if (!settings.enabled) { waypointSuppressed = false; return }
        val wasSuppressed = waypointSuppressed
        waypointSuppressed = false
        if (!wasSuppressed) return

        // This is true only when auto-start is enabled and music was not playing when the waypoint
        // began. A pause at that point also counts as "not playing".
        val shouldStartForFirstTime = settings.autoStartAfterWaypoint && !wasPlayingBeforeWaypoint

        when (settings.behavior) {
            WaypointMusicBehavior.CONTINUE_UNDERLAY -> {
                if (shouldStartForFirstTime) startOrPlay(settings)
            }
            WaypointMusicBehavior.DUCK_UNDERLAY -> {
                // Fades back to normalVolume: 1.0 after loadSettings, else the level set last.
                if (wasPlayingBeforeWaypoint) fadeToVolume(normalVolume, settings.fadeDurationMs)
                else if (shouldStartForFirstTime) startOrPlay(settings)
            }
            WaypointMusicBehavior.PAUSE_RESUME -> {
                when {
                    wasPlayingBeforeWaypoint -> AtmoPlaybackService.resume(context)
                    shouldStartForFirstTime  -> startOrPlay(settings)
                }
            }
            WaypointMusicBehavior.FADE_OUT_IN -> {
                when {
                    wasPlayingBeforeWaypoint -> {
                        // The volume is set to zero before resuming, so playback restarts silently
                        // and fadeIn raises it to normalVolume.
                        AtmoPlaybackService.setVolume(context, 0f)
                        AtmoPlaybackService.resume(context)
                        fadeIn(settings.fadeDurationMs)
                    }
                    shouldStartForFirstTime -> {
                        // fadeIn starts at 0 regardless of whether startOrPlay built a new session
                        // or resumed existing content.
                        startOrPlay(settings)
                        fadeIn(settings.fadeDurationMs)
                    }
                }
            }
        }
    }

    // ── Hilfsmethoden ──────────────────────────────────────────────────────

    private fun startOrPlay(settings: TourAudioSettings) {
        // Builds a new service session only when nothing is loaded. Otherwise it resumes the
        // loaded content.
        if (!hasContent) buildPlayer(settings) else AtmoPlaybackService.resume(context)
    }

    private fun buildPlayer(settings: TourAudioSettings) {
        AtmoPlaybackService.start(context, settings)
        Log.i(TAG, "BackgroundMusicPlayer.buildPlayer → Service gestartet (${settings.sourceType})")
    }

    private fun cancelFade() {
        fadeJob?.cancel()
        fadeJob = null
    }

    private fun fadeOut(durationMs: Long, onDone: () -> Unit) {
        cancelFade()
        val startVolume = lastSetVolume.coerceIn(0f, 1f)
        fadeJob = scope.launch {
            // For example, 1000 ms gives 20 steps of 50 ms, and a start volume of 0.8 gives a
            // stepDelta of 0.04. Any duration under 50 ms still yields one step.
            val steps = (durationMs / FADE_STEP_INTERVAL_MS).coerceAtLeast(1)
            val stepDelta = startVolume / steps
            var current = startVolume
            repeat(steps.toInt()) {
                // This stops the loop after cancelFade. A cancelled delay also ends the coroutine,
                // so neither the final zero nor onDone runs.
                if (!isActive) return@launch
                current = (current - stepDelta).coerceAtLeast(0f)
                AtmoPlaybackService.setVolume(context, current)
                lastSetVolume = current
                delay(FADE_STEP_INTERVAL_MS)
            }
            // This sets an exact zero after the loop, which absorbs float rounding in the steps.
            AtmoPlaybackService.setVolume(context, 0f)
            lastSetVolume = 0f
            onDone()
        }
    }

    private fun fadeIn(durationMs: Long) {
        cancelFade()
        // The target is captured at launch, so a setVolume call during the fade does not change
        // where this fade ends. With normalVolume 0.6 and 1000 ms, the volume rises by 0.03 per
        // step.
        val target = normalVolume
        fadeJob = scope.launch {
            val steps = (durationMs / FADE_STEP_INTERVAL_MS).coerceAtLeast(1)
            val stepDelta = target / steps
            var current = 0f
            repeat(steps.toInt()) {
                if (!isActive) return@launch
                current = (current + stepDelta).coerceAtMost(target)
                AtmoPlaybackService.setVolume(context, current)
                lastSetVolume = current
                delay(FADE_STEP_INTERVAL_MS)
            }
            AtmoPlaybackService.setVolume(context, target)
            lastSetVolume = target
        }
    }

    private fun fadeToVolume(targetVolume: Float, durationMs: Long) {
        cancelFade()
        val startVolume = lastSetVolume.coerceIn(0f, 1f)
        fadeJob = scope.launch {
            val steps = (durationMs / FADE_STEP_INTERVAL_MS).coerceAtLeast(1)
            // stepDelta is negative when ducking. For example, going from 1.0 to 0.3 over 500 ms
            // gives 10 steps of -0.07.
            val stepDelta = (targetVolume - startVolume) / steps
            var current = startVolume
            repeat(steps.toInt()) {
                if (!isActive) return@launch
                current = (current + stepDelta).coerceIn(0f, 1f)
                AtmoPlaybackService.setVolume(context, current)
                lastSetVolume = current
                delay(FADE_STEP_INTERVAL_MS)
            }
            // The final write sends the exact target, so rounding in the intermediate steps does
            // not leave the volume slightly off.
            AtmoPlaybackService.setVolume(context, targetVolume)
            lastSetVolume = targetVolume
        }
    }

    companion object {
        private const val TAG = "BackgroundMusicPlayer"
        /**
         * A fade's step count is its duration divided by this interval, with integer division.
         */
        private const val FADE_STEP_INTERVAL_MS = 50L
    }
}
