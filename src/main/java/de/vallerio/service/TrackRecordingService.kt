/*
 * Records GPS positions for one tour inside a foreground service and stores them as a track when
 * recording stops. onCreate must run first because it sets the lateinit location client and
 * repository. Each fix from the fused location provider is appended to the shared track list in
 * TrackRecordingManager. On stop, the service snapshots that list, saves it through
 * WaypointRepository on an IO coroutine, resets the manager's recording flag and stops itself. The
 * tourName field links start and stop: the track is saved only while it is non-blank.
 */
package de.vallerio.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import de.vallerio.MainActivity
import de.vallerio.R
import de.vallerio.repository.WaypointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TrackRecordingService : Service() {

    companion object {
        const val ACTION_START = "de.vallerio.TRACK_RECORDING_START"
        const val ACTION_STOP  = "de.vallerio.TRACK_RECORDING_STOP"
        const val EXTRA_TOUR_NAME = "extra_tour_name"
        private const val CHANNEL_ID       = "track_recording_channel"
        private const val NOTIFICATION_ID  = 2001
        /**
         * Together with the 5 m minimum distance, fixes are requested about every 5 s and are held
         * back until the device has moved at least 5 m.
         */
        private const val LOCATION_INTERVAL_MS  = 5_000L
        private const val LOCATION_MIN_DISTANCE_M = 5f
        private const val TAG = "TrackRecordingService"
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var repository: WaypointRepository
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tourName: String = ""

    /**
     * The callback runs on the main looper passed in startRecording. Only lastLocation of each
     * result is appended, so earlier locations delivered in the same batch are not recorded.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            Log.d(TAG, "GPS-Punkt: ${location.latitude}, ${location.longitude}")
            TrackRecordingManager.addPoint(location.latitude, location.longitude)
        }
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        repository = WaypointRepository(applicationContext)
        createNotificationChannel()
        Log.i(TAG, "TrackRecordingService erstellt")
    }

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra gives an empty name, and stopRecording then skips saving the
                // track.
                tourName = intent.getStringExtra(EXTRA_TOUR_NAME) ?: ""
                startRecording(tourName)
            }
            ACTION_STOP -> stopRecording()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This repeats the stop path after an explicit ACTION_STOP. The second pass finds tourName
     * empty and does not save again.
     */
    override fun onDestroy() {
        stopRecording()
        serviceScope.cancel()
        super.onDestroy()
        Log.i(TAG, "TrackRecordingService zerstört")
    }

    private fun startRecording(tour: String) {
        val hasFine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either permission is enough. With neither, the manager is told that recording is off and
        // the service ends before it enters the foreground.
        if (!hasFine && !hasCoarse) {
            Log.e(TAG, "Kein Standort-Berechtigung – Aufzeichnung nicht möglich")
            TrackRecordingManager.setRecording(false)
            stopSelf()
            return
        }

        startForeground(NOTIFICATION_ID, buildNotification(tour))

        // Fine permission gives high accuracy; coarse permission alone gives balanced power
        // accuracy.
        val priority = if (hasFine) Priority.PRIORITY_HIGH_ACCURACY
                       else Priority.PRIORITY_BALANCED_POWER_ACCURACY

        val locationRequest = LocationRequest.Builder(priority, LOCATION_INTERVAL_MS)
            .setMinUpdateDistanceMeters(LOCATION_MIN_DISTANCE_M)
            .build()

        // A failure here is only logged. The service then stays in the foreground, but no points
        // arrive.
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: Throwable) {
            Log.e(TAG, "GPS-Updates konnten nicht gestartet werden", e)
        }

        Log.i(TAG, "Track-Aufzeichnung gestartet für Tour: $tour")
    }

    private fun stopRecording() {
        fusedLocationClient.removeLocationUpdates(locationCallback)

        // Recorded track persisten
        val trackPoints = TrackRecordingManager.currentTrack.value
        // Nothing is saved if no point was recorded or the tour name is blank. The manager is
        // still reset below.
        if (trackPoints.isNotEmpty() && tourName.isNotBlank()) {
            val tour = tourName
            // Cleared so the stop that onDestroy repeats does not save the track a second time.
            tourName = ""
            // Saving runs on the IO dispatcher, off the main thread. NonCancellable: onDestroy
            // cancels serviceScope right after a stop, and the save must still finish.
            serviceScope.launch(NonCancellable) {
                try {
                    repository.saveGpsTrack(tour, trackPoints)
                    Log.i(TAG, "Track gespeichert: ${trackPoints.size} Punkte für Tour '$tour'")
                } catch (e: Throwable) {
                    Log.e(TAG, "Fehler beim Speichern des GPS-Tracks", e)
                }
            }
        }

        // setRecording(false) also clears the tour name in the manager, so the UI state matches
        // the stopped service.
        TrackRecordingManager.setRecording(false)

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "Track-Aufzeichnung gestoppt")
    }

    /**
     * Low importance makes the ongoing notification appear without sound. Creating a channel with
     * an existing ID on a later onCreate keeps that channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.track_recording_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.track_recording_channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    private fun buildNotification(tourName: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // For the name "Alpen" the text resource receives " – Alpen"; a blank name inserts an
        // empty string.
        val namePart = if (tourName.isNotBlank()) " – $tourName" else ""
        val contentText = getString(R.string.track_recording_notification_text, namePart)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.track_recording_notification_title))
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
