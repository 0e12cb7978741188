package de.vallerio.service

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

/**
 * Manueller Audio-Player (Tap = Play / Pause).
 *
 * Spielt die im Wegpunkt gespeicherte Audiodatei per [android.media.MediaPlayer] ab:
 *  - [play]       – Startet die Wiedergabe oder wechselt auf einen anderen Track (stoppt den vorherigen).
 *  - [playSingle] – Wiedergabe eines einzelnen Wegpunkts, erneuter Aufruf schaltet Pause / Wiedergabe um.
 *  - [pause]      – Pausiert die aktuelle Wiedergabe.
 *  - [resume]     – Setzt die aktuelle Wiedergabe fort.
 *  - [stop]       – Stoppt und gibt alle Ressourcen frei.
 */
class ManualAudioPlayer {

    companion object {
        private const val TAG = "ManualAudioPlayer"
    }

    private var mediaPlayer: MediaPlayer? = null
    private var currentUri: String? = null

    /**
     * Startet die Wiedergabe der URI [soundUri].
     * Ist derselbe Track geladen und pausiert, wird er fortgesetzt; sonst wird der vorherige
     * Track gestoppt und die neue Audiodatei geladen und abgespielt.
     *
     * @param onCompletion  Wird aufgerufen, wenn die Audiodatei zu Ende ist (UI-Zurücksetzen).
     */
    fun play(
        context: Context,
        soundUri: String,
        onCompletion: () -> Unit = {}
    ) {
        if (soundUri.isBlank()) {
            Log.w(TAG, "Keine Audiodatei angegeben.")
            return
        }
        // play switches to free mode, so a later playSingle of the same waypoint reloads instead
        // of toggling.
        isSingleMode = false
        singleWaypointId = null

        // Fall 1: Gleicher Track ist geladen, aber pausiert → fortsetzen
        if (soundUri == currentUri && mediaPlayer != null && !isPlaying) {
            try {
                // If resuming throws, the track is loaded again from the start.
                mediaPlayer?.start()
            } catch (e: Throwable) {
                Log.e(TAG, "Fehler beim Fortsetzen von $soundUri", e)
                releasePlayer()
                loadAndPlay(context, soundUri, onCompletion)
            }
            return
        }

        // Fall 2: Anderer Track oder kein Track geladen → neu laden
        releasePlayer()
        loadAndPlay(context, soundUri, onCompletion)
    }

    /**
     * Spielt die Audiodatei eines einzelnen Wegpunkts ab.
     * Ist derselbe Wegpunkt bereits geladen, wird zwischen Pause und Wiedergabe umgeschaltet.
     */
    fun playSingle(
        context: Context,
        waypointId: String,
        soundUri: String,
        onCompletion: () -> Unit = {}
    ) {
        if (soundUri.isBlank()) {
            Log.w(TAG, "Keine Audiodatei für Wegpunkt $waypointId angegeben.")
            return
        }
        // Fall 1: Gleicher Wegpunkt ist single-geladen → pausieren bzw. fortsetzen.
        if (isSingleMode && singleWaypointId == waypointId && mediaPlayer != null) {
            // A second tap on the same waypoint toggles pause or play; it does not restart the
            // track.
            if (isPlaying) {
                try {
                    mediaPlayer?.pause()
                } catch (e: Throwable) {
                    Log.e(TAG, "Fehler beim Pausieren (single mode) für $waypointId", e)
                }
            } else {
                try {
                    mediaPlayer?.start()
                } catch (e: Throwable) {
                    Log.e(TAG, "Fehler beim Fortsetzen (single mode) für $waypointId", e)
                    releasePlayer()
                    startSingleLoad(context, waypointId, soundUri, onCompletion)
                }
            }
            return
        }
        // Fall 2: anderer Wegpunkt oder freier Modus → neu laden
        releasePlayer()
        startSingleLoad(context, waypointId, soundUri, onCompletion)
    }

    private fun startSingleLoad(
        context: Context,
        waypointId: String,
        soundUri: String,
        onCompletion: () -> Unit
    ) {
        // These are set before loading; if loading fails, releasePlayer clears them again.
        isSingleMode = true
        singleWaypointId = waypointId
        // The single-mode markers are cleared before the caller's onCompletion runs, so the UI
        // sees free mode.
        loadAndPlay(context, soundUri) {
            isSingleMode = false
            singleWaypointId = null
            onCompletion()
        }
    }

    private fun loadAndPlay(context: Context, soundUri: String, onCompletion: () -> Unit) {
        var player: MediaPlayer? = null
        try {
            val uri = Uri.parse(soundUri)
            // prepare() is synchronous and blocks the calling thread until the file is loaded. The
            // field is assigned only if every step succeeds; else the catch releases the player.
            player = MediaPlayer()
            mediaPlayer = player.apply {
                setDataSource(context, uri)
                prepare()
                start()
                setOnCompletionListener {
                    // Releasing on completion makes hasTrack false, so the next play of the same
                    // URI loads it fresh.
                    releasePlayer()
                    onCompletion()
                }
                setOnErrorListener { mp, what, extra ->
                    Log.e(TAG, "MediaPlayer-Fehler: what=$what extra=$extra")
                    // releasePlayer releases the same instance again; runCatching there absorbs
                    // any error. Returning true marks the error as handled, so the completion
                    // listener, and with it onCompletion, does not run.
                    mp.release()
                    releasePlayer()
                    true
                }
            }
            // This is set only after a successful start; it is what play compares against to
            // decide whether to resume.
            currentUri = soundUri
        } catch (e: Throwable) {
            Log.e(TAG, "Fehler beim Abspielen von $soundUri", e)
            runCatching { player?.release() }
            releasePlayer()
        }
    }

    /** Pausiert die aktuelle Wiedergabe. */
    fun pause() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) pause()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Fehler beim Pausieren", e)
        }
    }

    /** Setzt die Wiedergabe des zuvor pausierten Audio-Titels fort. */
    fun resume() {
        try {
            mediaPlayer?.takeUnless { it.isPlaying }?.start()
        } catch (e: Throwable) {
            Log.e(TAG, "Fehler beim Fortsetzen", e)
        }
    }

    /** Stoppt und verwirft den Player vollständig. */
    fun stop() {
        releasePlayer()
    }

    /** Liefert true, wenn gerade ein Track abgespielt wird. */
    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    /** Liefert true, wenn ein Track geladen ist (ggf. pausiert). */
    val hasTrack: Boolean
        get() = mediaPlayer != null

    /** true, wenn der aktuelle Track über [playSingle] gestartet wurde. */
    var isSingleMode: Boolean = false
        private set

    /** Wegpunkt-ID des aktuellen Single-Modus-Tracks (wenn vorhanden). */
    var singleWaypointId: String? = null
        private set

    /** Gibt alle Ressourcen frei. */
    fun release() {
        releasePlayer()
    }

    /**
     * Errors from stop and release are swallowed, and all state is reset regardless, so this is
     * safe to call repeatedly.
     */
    private fun releasePlayer() {
        runCatching {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        }
        mediaPlayer = null
        currentUri = null
        isSingleMode = false
        singleWaypointId = null
    }
}
