package de.vallerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import de.vallerio.MainActivity
import de.vallerio.R
import de.vallerio.data.MusicSourceType
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourAudioSettingsJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Vordergrund-Service, der die Begleitmusik einer Tour spielt: die lokale Playlist (auf Wunsch
 * gemischt, am Ende von vorn) oder die Stream-Liste, mit MediaPlayer.
 *
 * Gesteuert über die Kommandos im Companion (vom [BackgroundMusicPlayer]); der Zustand liegt
 * prozessweit in [state].
 */
class AtmoPlaybackService : Service() {

    companion object {
        private const val TAG = "AtmoPlaybackService"
        private const val CHANNEL_ID = "atmo_playback_channel"
        private const val NOTIFICATION_ID = 3001
        private const val POSITION_INTERVAL_MS = 1_000L

        private const val ACTION_START = "de.vallerio.atmo.ACTION_START"
        private const val ACTION_PAUSE = "de.vallerio.atmo.ACTION_PAUSE"
        private const val ACTION_RESUME = "de.vallerio.atmo.ACTION_RESUME"
        private const val ACTION_STOP = "de.vallerio.atmo.ACTION_STOP"
        private const val ACTION_NEXT = "de.vallerio.atmo.ACTION_NEXT"
        private const val ACTION_PREVIOUS = "de.vallerio.atmo.ACTION_PREVIOUS"
        private const val ACTION_SET_VOLUME = "de.vallerio.atmo.ACTION_SET_VOLUME"
        private const val EXTRA_SETTINGS = "settings_json"
        private const val EXTRA_VOLUME = "volume"

        private val gson = Gson()

        private val _state = MutableStateFlow(MusicPlaybackState())
        val state: StateFlow<MusicPlaybackState> = _state.asStateFlow()

        fun start(context: Context, settings: TourAudioSettings) {
            val json = gson.toJson(TourAudioSettingsJson.fromDomain(settings))
            context.startForegroundService(command(context, ACTION_START).putExtra(EXTRA_SETTINGS, json))
        }

        fun pause(context: Context) { context.startService(command(context, ACTION_PAUSE)) }
        fun resume(context: Context) { context.startService(command(context, ACTION_RESUME)) }
        fun stop(context: Context) { context.startService(command(context, ACTION_STOP)) }
        fun next(context: Context) { context.startService(command(context, ACTION_NEXT)) }
        fun previous(context: Context) { context.startService(command(context, ACTION_PREVIOUS)) }

        fun setVolume(context: Context, volume: Float) {
            context.startService(command(context, ACTION_SET_VOLUME).putExtra(EXTRA_VOLUME, volume))
        }

        private fun command(context: Context, action: String) =
            Intent(context, AtmoPlaybackService::class.java).setAction(action)
    }

    private class Item(val uri: String, val title: String)

    private var items: List<Item> = emptyList()
    private var index = 0
    private var isStream = false
    private var sourceLabel = ""

    private var player: MediaPlayer? = null
    private var prepared = false
    /** Spielen gewünscht: läuft, oder startet sobald der Titel vorbereitet ist. */
    private var playWhenReady = false
    private var volume = 1f
    /** Titel, die hintereinander nicht spielbar waren; erreicht es die Listenlänge, endet die Wiedergabe. */
    private var failedInRow = 0
    private var lastStartId = 0

    private val handler = Handler(Looper.getMainLooper())
    private val positionTick = Runnable { publish() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val action = intent?.action
        when (action) {
            ACTION_START -> {
                val settings = runCatching {
                    gson.fromJson(intent.getStringExtra(EXTRA_SETTINGS), TourAudioSettingsJson::class.java).toDomain()
                }.getOrNull()
                if (settings != null) load(settings) else items = emptyList()
                // Started with startForegroundService: the foreground call is due even when
                // nothing can be played.
                startForeground(NOTIFICATION_ID, buildNotification())
            }
            ACTION_PAUSE -> pausePlayback()
            ACTION_RESUME -> resumePlayback()
            ACTION_NEXT -> skip(1)
            ACTION_PREVIOUS -> skip(-1)
            ACTION_SET_VOLUME -> {
                volume = intent.getFloatExtra(EXTRA_VOLUME, volume).coerceIn(0f, 1f)
                player?.setVolume(volume, volume)
            }
        }
        // A stop, or a command while nothing is loaded, ends the service.
        if (action == ACTION_STOP || items.isEmpty()) stopPlayback()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(positionTick)
        releasePlayer()
        items = emptyList()
        _state.value = MusicPlaybackState()
        super.onDestroy()
    }

    private fun load(settings: TourAudioSettings) {
        isStream = settings.sourceType == MusicSourceType.STREAM_URL
        items = if (isStream) {
            settings.effectiveStreamPlaylist.map { Item(it.url, it.name.ifBlank { it.url }) }
        } else {
            settings.localPlaylist
                .map { Item(it.uriString, it.displayName.ifBlank { Uri.parse(it.uriString).lastPathSegment ?: it.uriString }) }
                .let { if (settings.shuffle) it.shuffled() else it }
        }
        sourceLabel = getString(if (isStream) R.string.music_source_stream else R.string.music_source_local)
        index = 0
        failedInRow = 0
        playWhenReady = true
        if (items.isNotEmpty()) playCurrent() else releasePlayer()
    }

    private fun playCurrent() {
        releasePlayer()
        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        mp.setVolume(volume, volume)
        mp.setOnPreparedListener {
            prepared = true
            failedInRow = 0
            if (playWhenReady) it.start()
            publish()
        }
        // The playlist starts over after its last title; a stream that ends moves to the next one.
        mp.setOnCompletionListener { skip(1) }
        mp.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "Wiedergabefehler ($what/$extra): ${items[index].uri}")
            onItemFailed()
            true
        }
        try {
            mp.setDataSource(this, Uri.parse(items[index].uri))
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "Titel nicht ladbar: ${items[index].uri}", e)
            onItemFailed()
            return
        }
        publish()
    }

    private fun onItemFailed() {
        failedInRow++
        if (failedInRow >= items.size) {
            Log.w(TAG, "Kein Titel der Quelle spielbar – Wiedergabe beendet")
            stopPlayback()
            return
        }
        index = (index + 1) % items.size
        playCurrent()
    }

    private fun skip(delta: Int) {
        if (items.isEmpty()) return
        index = (index + delta).mod(items.size)
        failedInRow = 0
        playCurrent()
    }

    private fun pausePlayback() {
        playWhenReady = false
        player?.takeIf { prepared && it.isPlaying }?.pause()
        publish()
    }

    private fun resumePlayback() {
        if (items.isEmpty()) return
        playWhenReady = true
        player?.takeIf { prepared && !it.isPlaying }?.start()
        publish()
    }

    private fun stopPlayback() {
        handler.removeCallbacks(positionTick)
        releasePlayer()
        items = emptyList()
        playWhenReady = false
        _state.value = MusicPlaybackState()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Stops only if no newer command has come in since.
        stopSelf(lastStartId)
    }

    private fun releasePlayer() {
        player?.let {
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            it.release()
        }
        player = null
        prepared = false
    }

    private fun publish() {
        if (items.isEmpty()) return
        val mp = player
        val total = items.size
        val old = _state.value
        val new = MusicPlaybackState(
            isPlaying = playWhenReady,
            hasContent = true,
            currentTitle = items[index].title,
            sourceLabel = sourceLabel,
            isStream = isStream,
            positionMs = if (!isStream && prepared && mp != null) mp.currentPosition.toLong() else 0L,
            durationMs = if (!isStream && prepared && mp != null) mp.duration.toLong() else 0L,
            playlistIndex = if (isStream) -1 else index,
            playlistTotal = if (isStream) 0 else total,
            nextTitle = if (total > 1) items[(index + 1) % total].title else "",
            supportsSkip = total > 1
        )
        _state.value = new
        if (old.currentTitle != new.currentTitle || old.isPlaying != new.isPlaying || old.sourceLabel != new.sourceLabel) {
            getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification())
        }
        handler.removeCallbacks(positionTick)
        if (playWhenReady && prepared && !isStream) handler.postDelayed(positionTick, POSITION_INTERVAL_MS)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.atmo_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.atmo_notification_channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val s = _state.value
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(s.currentTitle.ifBlank { getString(R.string.atmo_notification_default_title) })
            .setContentText(s.sourceLabel.ifBlank { getString(R.string.atmo_notification_default_source) })
            .setSmallIcon(if (s.isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
