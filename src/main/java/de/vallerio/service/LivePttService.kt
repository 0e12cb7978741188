/*
 * Streams microphone audio straight to an output device as a foreground service that is driven by
 * start and stop intents. A start intent cancels any earlier loop, frees the shared audioRecord
 * and audioTrack fields, posts the notification and launches an IO coroutine. That coroutine
 * builds both objects, applies the optional preferred devices and copies 16 kHz mono PCM from
 * record to track until it is cancelled or a read fails. Stops from an intent or onDestroy go
 * through stopPttAndSelf; a stop from the notification also tells LivePttManager first. The audio
 * fields are written on the IO thread and released from both the main thread and the loop's
 * finally block.
 */
package de.vallerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import de.vallerio.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live / PTT Service – überträgt Mikrofon-Audio sofort auf das gewählte Ausgabegerät.
 * Läuft als Foreground-Service.
 *
 * Steuerung über Intents:
 *  - [ACTION_START_PTT] – Aufnahme starten, Extras [EXTRA_INPUT_DEVICE_ID] / [EXTRA_OUTPUT_DEVICE_ID]
 *  - [ACTION_STOP_PTT]  – Aufnahme stoppen und Service beenden
 */
class LivePttService : Service() {

    companion object {
        private const val TAG = "LivePttService"
        private const val CHANNEL_ID = "ptt_channel"
        /**
         * Reused by every startForeground call, so a restart replaces the existing notification
         * instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2002
        /**
         * Record and track share this rate, so samples pass from one to the other unchanged.
         */
        private const val SAMPLE_RATE = 16000

        private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO   // einkanaliges Mikrofon
        private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        /**
         * 16-bit PCM makes each sample two bytes, which is why the loop's short array holds
         * bufferSize / 2 entries.
         */
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /** Intent-Action zum Starten der PTT-Übertragung. */
        const val ACTION_START_PTT = "de.vallerio.ptt.ACTION_START"

        /** Intent-Action zum Stoppen der PTT-Übertragung. */
        const val ACTION_STOP_PTT = "de.vallerio.ptt.ACTION_STOP"

        // Intent-Extras
        const val EXTRA_INPUT_DEVICE_ID = "input_device_id"
        const val EXTRA_OUTPUT_DEVICE_ID = "output_device_id"
        /**
         * Set only on the stop action built in buildNotification; it makes onStartCommand call the
         * manager before stopping.
         */
        const val EXTRA_FROM_NOTIFICATION = "from_notification"
    }

    /**
     * The SupervisorJob keeps a failed PTT job from cancelling the scope; the scope itself is
     * cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Handle of the running copy loop; it is cancelled before each new start and on every stop.
     */
    private var pttJob: Job? = null

    /**
     * Both fields are assigned by the coroutine only after both objects exist, and are null
     * whenever no loop owns them.
     */
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.i(TAG, "LivePttService erstellt")
    }

    /**
     * Actions other than start and stop, and a null intent, fall through with no effect;
     * START_NOT_STICKY keeps the system from restarting the service after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_PTT -> {
                // A missing extra gives -1 and takeIf turns any id of 0 or below into null, which
                // means the system default device; for example 7 stays 7 and 0 becomes null.
                val inputDeviceId = intent.getIntExtra(EXTRA_INPUT_DEVICE_ID, -1)
                    .takeIf { it > 0 }
                val outputDeviceId = intent.getIntExtra(EXTRA_OUTPUT_DEVICE_ID, -1)
                    .takeIf { it > 0 }
                startPtt(inputDeviceId, outputDeviceId)
            }

            ACTION_STOP_PTT -> {
                // A stop from the notification reaches only this service, so the manager is told
                // to end PTT (and resume the paused audio) as its own stop would.
                if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
                    LivePttManager.getInstance(this).stopPtt()
                }
                stopPttAndSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Releases the audio and stops the loop before cancelling the scope, so no coroutine outlives
     * the service.
     */
    override fun onDestroy() {
        stopPttAndSelf()
        serviceScope.cancel()
        super.onDestroy()
        Log.i(TAG, "LivePttService zerstört")
    }

    private fun startPtt(inputDeviceId: Int?, outputDeviceId: Int?) {
        // Vorherige Aufnahme beenden
        pttJob?.cancel()
        // cancel does not wait for the old coroutine, so the previous objects are freed here
        // directly; the old loop's finally then sees fields that no longer hold its record and
        // skips its own release.
        releaseAudioResources()

        // Foreground-Service starten
        startForeground(NOTIFICATION_ID, buildNotification())

        // Runs on the IO dispatcher because record.read blocks until samples arrive.
        pttJob = serviceScope.launch {
            // Puffergröße berechnen
            val minRecordBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)
            val minTrackBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
            // The larger of the two minimum sizes in bytes, raised to 4096; for example minimums
            // of 1280 and 640 give 4096. A negative error code from either call is lifted the same
            // way.
            val bufferSize = maxOf(minRecordBuf, minTrackBuf).coerceAtLeast(4096)

            // AudioRecord – Quelle VOICE_COMMUNICATION
            @Suppress("MissingPermission")
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                CHANNEL_IN,
                ENCODING,
                bufferSize * 2
            )

            // Wunsch-Eingabegerät setzen (API 23+)
            if (inputDeviceId != null) {
                // The lookup goes through findInputDevice; a missing device or a rejected
                // preference only logs and keeps the system default.
                val inputDev = findInputDevice(inputDeviceId)
                if (inputDev != null) {
                    val ok = record.setPreferredDevice(inputDev)
                    if (!ok) {
                        Log.w(
                            TAG,
                            "Eingabegerät (ID $inputDeviceId) konnte nicht gesetzt werden " +
                                    "– Systemstandard wird verwendet"
                        )
                    } else {
                        Log.i(TAG, "Eingabegerät gesetzt: ${inputDev.productName} (ID $inputDeviceId)")
                    }
                } else {
                    Log.w(TAG, "Eingabegerät ID $inputDeviceId nicht gefunden – Systemstandard wird verwendet")
                }
            }

            // The preferred device is set before the state check; on failure the fields stay
            // untouched, the record is released, the manager ends PTT and the service stops itself.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord konnte nicht initialisiert werden")
                record.release()
                withContext(Dispatchers.Main) { LivePttManager.getInstance(applicationContext).stopPtt() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return@launch
            }

            // AudioTrack – PERFORMANCE_MODE_LOW_LATENCY für geringe Ausgangslatenz
            val track = AudioTrack.Builder()
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(ENCODING)
                        .setChannelMask(CHANNEL_OUT)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()

            // Wunsch-Ausgabegerät setzen (API 23+)
            if (outputDeviceId != null) {
                // Handled like the input device: failures are logged and playback stays on the
                // system default output.
                val outputDev = findOutputDevice(outputDeviceId)
                if (outputDev != null) {
                    val ok = track.setPreferredDevice(outputDev)
                    if (!ok) {
                        Log.w(
                            TAG,
                            "Ausgabegerät (ID $outputDeviceId) konnte nicht gesetzt werden " +
                                    "– Systemstandard wird verwendet"
                        )
                    } else {
                        Log.i(TAG, "Ausgabegerät gesetzt: ${outputDev.productName} (ID $outputDeviceId)")
                    }
                } else {
                    Log.w(TAG, "Ausgabegerät ID $outputDeviceId nicht gefunden – Systemstandard wird verwendet")
                }
            }

            // If cancellation arrives before the loop, isActive is false at once and the finally
            // still releases these objects because the fields point to them.
            audioRecord = record
            audioTrack = track

            record.startRecording()
            track.play()

            Log.i(TAG, "PTT-Schleife gestartet (Puffergröße: $bufferSize)")

            // Converts the byte size to 16-bit samples; 4096 bytes gives 2048 samples, 128 ms of
            // audio at 16 kHz.
            val samples = ShortArray(bufferSize / 2)
            try {
                while (isActive) {
                    // Returns the number of shorts read or a negative error code.
                    val read = record.read(samples, 0, samples.size)
                    when {
                        // Writes exactly as many samples as were read; a result of zero simply
                        // loops again.
                        read > 0 -> track.write(samples, 0, read)
                        read < 0 -> {
                            Log.w(TAG, "AudioRecord-Fehler: $read")
                            break
                        }
                    }
                }
            } finally {
                Log.d(TAG, "PTT-Schleife beendet")
                // After a quick restart the fields hold the next job's objects; those stay.
                if (audioRecord === record) releaseAudioResources()
            }
        }

        // Logged right after launch, before the coroutine has built the audio objects or applied
        // the devices.
        Log.i(TAG, "PTT gestartet (Input-Gerät: $inputDeviceId, Output-Gerät: $outputDeviceId)")
    }

    /**
     * Frees the fields directly instead of waiting for the loop's finally, which then finds them
     * null and skips its own release.
     */
    private fun stopPttAndSelf() {
        pttJob?.cancel()
        pttJob = null
        releaseAudioResources()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "PTT gestoppt")
    }

    /**
     * Stops and releases only objects in STATE_INITIALIZED; each object has its own try, so a
     * failure on the record still lets the track be freed, and both fields are cleared in every
     * case.
     */
    internal fun releaseAudioResources() {
        try {
            audioRecord?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }?.also {
                it.stop()
                it.release()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Fehler beim Freigeben von AudioRecord: ${e.message}")
        }
        audioRecord = null

        try {
            audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED }?.also {
                it.stop()
                it.release()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Fehler beim Freigeben von AudioTrack: ${e.message}")
        }
        audioTrack = null
    }

    /**
     * Delegates to AudioDeviceManager with the application context; null means no device has that
     * id.
     */
    internal fun findInputDevice(deviceId: Int): AudioDeviceInfo? =
        AudioDeviceManager.findInputDevice(applicationContext, deviceId)

    internal fun findOutputDevice(deviceId: Int): AudioDeviceInfo? =
        AudioDeviceManager.findOutputDevice(applicationContext, deviceId)

    /**
     * Low importance and no badge keep the ongoing notification quiet; the channel must exist
     * before startForeground posts on it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Live / PTT",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Live-Mikrofon (Push-to-Talk) aktiv"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    /**
     * Request codes 0 and 1 keep the activity and service PendingIntents apart; FLAG_IMMUTABLE
     * stops the receiver from changing the intents' extras.
     */
    private fun buildNotification(): Notification {
        val pendingLaunch = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop action sends ACTION_STOP_PTT back to this service, which tells the manager and
        // ends up in stopPttAndSelf.
        val pendingStop = PendingIntent.getService(
            this, 1,
            Intent(this, LivePttService::class.java).apply {
                action = ACTION_STOP_PTT
                putExtra(EXTRA_FROM_NOTIFICATION, true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setOngoing stops the user from swiping the notification away, and
        // FOREGROUND_SERVICE_IMMEDIATE shows it without the system's usual delay.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Live / PTT aktiv")
            .setContentText("Mikrofon wird übertragen – Beenden mit „PTT stoppen“")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pendingLaunch)
            .addAction(
                android.R.drawable.ic_delete,
                "PTT stoppen",
                pendingStop
            )
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
