/*
 * Plays one sound from a URI string and keeps at most one MediaPlayer in mediaPlayer. play stops
 * any earlier player, prepares the new one synchronously and starts it. The listeners and the
 * catch block release the player and clear the field. The other methods act on whichever player is
 * held at that moment.
 */
package de.vallerio.service

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

class AudioPlayer {

    private var mediaPlayer: MediaPlayer? = null

    companion object {
        private const val TAG = "AudioPlayer"
    }

    fun play(
        context: Context,
        soundUri: String,
        onCompletion: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        if (soundUri.isBlank()) {
            Log.w(TAG, "Keine Audiodatei angegeben.")
            onError?.invoke(IllegalArgumentException("soundUri ist leer"))
            return
        }

        // Replacing a running sound releases its player without firing that sound's onCompletion.
        stop()

        // Makes sure that at most one of onCompletion or onError fires for each call to play.
        var completed = false

        try {
            val uri = Uri.parse(soundUri)

            val player = MediaPlayer()
            mediaPlayer = player
            player.apply {
                setDataSource(context, uri)

                prepare()

                setOnCompletionListener { mp ->
                    if (!completed) {
                        completed = true
                        mp.release()
                        // A newer play call may already hold another player, and this old callback
                        // must not clear it.
                        if (mediaPlayer === mp) {
                            mediaPlayer = null
                        }
                        Log.d(TAG, "Wiedergabe beendet: $soundUri")
                        onCompletion?.invoke()
                    }
                }

                setOnErrorListener { mp, what, extra ->
                    if (!completed) {
                        completed = true
                        mp.release()
                        if (mediaPlayer === mp) {
                            mediaPlayer = null
                        }

                        val message = "MediaPlayer-Fehler: what=$what extra=$extra"
                        Log.e(TAG, message)
                        onError?.invoke(RuntimeException(message))
                    }

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }

                start()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Fehler beim Abspielen von $soundUri", t)

            try {
                mediaPlayer?.release()
            } catch (_: Throwable) {
            }

            mediaPlayer = null

            if (!completed) {
                completed = true
                // A Throwable that is not an Exception is wrapped, so onError always gets an
                // Exception.
                onError?.invoke(if (t is Exception) t else RuntimeException(t))
            }
        }
    }

    fun stop() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
        } catch (_: Throwable) {
            // Fehler beim Anhalten oder Freigeben werden ignoriert.
        }

        mediaPlayer = null
    }

    fun pause() {
        try {
            mediaPlayer?.takeIf { it.isPlaying }?.pause()
        } catch (t: Throwable) {
            Log.w(TAG, "Pause fehlgeschlagen", t)
        }
    }

    fun resume() {
        try {
            // After completion or an error the field is null, so resume does nothing until play is
            // called again.
            mediaPlayer?.takeIf { !it.isPlaying }?.start()
        } catch (t: Throwable) {
            Log.w(TAG, "Resume fehlgeschlagen", t)
        }
    }

    fun isPlaying(): Boolean {
        return try {
            mediaPlayer?.isPlaying == true
        } catch (_: Throwable) {
            false
        }
    }

    val hasContent: Boolean
        get() = mediaPlayer != null
}
