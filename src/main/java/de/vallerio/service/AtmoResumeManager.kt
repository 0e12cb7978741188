/*
 * Pauses background atmosphere music while waypoints, the manual player or push-to-talk interrupt
 * it, and resumes it afterwards, using one process-wide instance. Active sources are kept in a
 * set. Only the start that finds the set empty pauses the music and records whether it was
 * playing, and only the end that empties the set may resume it. Each source's start needs a
 * matching end, or the music never resumes. All state changes are synchronized on the instance.
 */
package de.vallerio.service

import android.content.Context
import android.util.Log

/**
 * Merkt sich beim ersten Unterbrechen der Atmo-Musik, ob sie lief, und setzt sie nach dem
 * letzten [notifyInterruptEnd] nur fort, wenn vorher wirklich Musik lief (z. B. nicht nach
 * manuellem Stop im Player).
 */
class AtmoResumeManager private constructor(private val appContext: Context) {

    enum class Source {
        WAYPOINT,
        MANUAL_PLAYER,
        PTT
    }

    /**
     * A set rather than a counter, so a source that starts twice is held once and one end call
     * clears it.
     */
    private val activeInterruptions = mutableSetOf<Source>()
    private var wasAtmoPlayingAtFirstInterruption = false

    @Synchronized
    fun notifyInterruptStart(source: Source) {
        val wasEmpty = activeInterruptions.isEmpty()
        activeInterruptions.add(source)
        if (!wasEmpty) {
            Log.d(TAG, "Zusätzliche Unterbrechung: $source (aktiv: $activeInterruptions)")
            return
        }
        runCatching {
            val bgMusic = BackgroundMusicManager.getInstance(appContext)
            wasAtmoPlayingAtFirstInterruption = bgMusic.player.isPlaying
            if (wasAtmoPlayingAtFirstInterruption) {
                bgMusic.pauseMusic()
                Log.d(TAG, "Atmo pausiert wegen $source")
            } else {
                Log.d(TAG, "Atmo lief nicht – keine Pause nötig ($source)")
            }
        }.onFailure { e ->
            Log.w(TAG, "Konnte Atmo nicht pausieren ($source)", e)
            // Forcing false here means the later end call will not try to resume after a failed
            // pause.
            wasAtmoPlayingAtFirstInterruption = false
        }
    }

    @Synchronized
    fun notifyInterruptEnd(source: Source) {
        activeInterruptions.remove(source)
        if (activeInterruptions.isNotEmpty()) {
            Log.d(TAG, "Unterbrechung $source beendet, weitere aktiv: $activeInterruptions")
            return
        }

        val wasPlaying = wasAtmoPlayingAtFirstInterruption
        // Cleared before resuming, so the result of one interruption cycle never carries into the
        // next, even if resuming throws.
        wasAtmoPlayingAtFirstInterruption = false

        if (!wasPlaying) {
            Log.d(TAG, "Atmo nicht fortgesetzt: vor Unterbrechung nicht aktiv")
            return
        }
        runCatching {
            val bgMusic = BackgroundMusicManager.getInstance(appContext)
            // The checks run in order: disabled settings, no loaded content, or music already
            // playing each skip the restart, and only otherwise is play() called.
            when {
                !bgMusic.currentSettings.enabled -> {
                    Log.d(TAG, "Atmo nicht fortgesetzt: in Tour-Einstellungen deaktiviert")
                }
                !bgMusic.player.hasContent -> {
                    Log.d(TAG, "Atmo nicht fortgesetzt: während Unterbrechung manuell gestoppt")
                }
                bgMusic.player.isPlaying -> {
                    Log.d(TAG, "Atmo läuft bereits – kein erneuter Start")
                }
                else -> {
                    bgMusic.player.play()
                    Log.d(TAG, "Atmo fortgesetzt nach $source")
                }
            }
        }.onFailure { e ->
            Log.w(TAG, "Konnte Atmo nicht fortsetzen ($source)", e)
        }
    }

    @Synchronized
    fun reset() {
        activeInterruptions.clear()
        wasAtmoPlayingAtFirstInterruption = false
    }

    companion object {
        private const val TAG = "AtmoResumeManager"

        @Volatile
        private var instance: AtmoResumeManager? = null

        /**
         * Double-checked locking on a volatile field. Only the application context is stored, so a
         * shorter-lived context passed in is not kept.
         */
        fun getInstance(context: Context): AtmoResumeManager {
            return instance ?: synchronized(this) {
                instance ?: AtmoResumeManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
