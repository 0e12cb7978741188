/*
 * Runs a foreground service that asks the fused location provider for high-accuracy fixes about
 * every 5 seconds, and for each fix measures the distance to every active waypoint from the
 * repository. A waypoint counts as entered only on the fix where it moves from outside to inside
 * its radius, tracked in insideIds. An entry updates the notification, checks the playback mode,
 * play count and schedule rules, and then either plays the sound or holds it while PTT is active.
 * Playback ducks the tour's background music first and restores it on completion or error, and
 * increments the play count only on completion. onCreate must run before tracking starts, because
 * it sets the lateinit clients and the notification channel.
 */
package de.vallerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import de.vallerio.MainActivity
import de.vallerio.R
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Vordergrund-Service fuer kontinuierliches GPS-Tracking.
 *
 * Ueberprueft das Standort periodisch (alle 5 Sekunden) und loest
 * Wegpunktereignisse aus, wenn sich der Nutzer innerhalb eines
 * Wegpunktradius befindet. Sobald ein Wegpunkt erreicht wird,
 * wird die zugehoerige Audiodatei ueber [AudioPlayer] abgespielt.
 *
 * Regeln vor dem Abspielen:
 *   - PlaybackMode (einmalig, bis N-mal, immer) + Abspielzaehler
 *   - Zeitschaltuhr (Zeitplan mit Start-/Endzeitpunkt)
 *   - PTT-Sperre (waehrend Live-PTT wird Wegpunkt-Ton aufgeschoben)
 *
 * Verwendung:
 *   Start:  ContextCompat.startForegroundService(context,
 *               Intent(context, WaypointLocationService::class.java)
 *                     .setAction(ACTION_START))
 *   Stop:   startService(Intent(context, WaypointLocationService::class.java)
 *                       .setAction(ACTION_STOP))
 */
class WaypointLocationService : Service() {

    /** Benutzerdefinierter Scope - der Service ist kein LifecycleOwner. */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set in onCreate; any use before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var repository: WaypointRepository
    private lateinit var musicStore: TourMusicStore
    /**
     * One player serves every waypoint sound, and stopTracking stops it.
     */
    private val audioPlayer = AudioPlayer()

    /**
     * A failing getInstance yields null, and playValleRio then skips ducking and restoring the
     * music entirely.
     */
    private fun getMusicManager(): BackgroundMusicManager? =
        runCatching { BackgroundMusicManager.getInstance(applicationContext) }.getOrNull()

    /**
     * Null here means the PTT check in onWaypointEntered is skipped and the sound plays at once.
     */
    private fun getPttManager(): LivePttManager? =
        runCatching { LivePttManager.getInstance(applicationContext) }.getOrNull()

    /** Verschobener Wegpunkt wenn waehrend PTT ins Radius betreten wurde */
    private var pendingPttWaypoint: Waypoint? = null

    /** IDs von Wegpunkten, in deren Radius sich der Nutzer aktuell befindet. */
    private val insideIds = mutableSetOf<String>()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location of a delivered batch is checked, and a result without one
            // is ignored; callbacks arrive on the main looper given in startTracking.
            result.lastLocation?.let { location ->
                checkWaypoints(location)
            }
        }
    }

    companion object {
        const val ACTION_START = "de.vallerio.ACTION_START"
        const val ACTION_STOP  = "de.vallerio.ACTION_STOP"

        private const val CHANNEL_ID   = "waypoint_service_channel"
        /**
         * Shared by startForeground and updateNotification, so each update replaces the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * The provider aims for one fix per 5 s but may deliver them as often as every 2 s.
         */
        private const val LOCATION_INTERVAL_MS     = 5_000L
        private const val LOCATION_MIN_INTERVAL_MS = 2_000L

        private const val TAG = "WaypointLocationService"
    }

    // region ---- Lebenszyklus ----

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        repository = WaypointRepository(applicationContext)
        musicStore = TourMusicStore(applicationContext)
        // The channel must exist before buildNotification is first used in startTracking.
        createNotificationChannel()
        Log.i(TAG, "Service erstellt")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action does nothing here, but the service still returns START_STICKY.
        when (intent?.action) {
            // After a system restart the intent is null, and tracking resumes.
            ACTION_START, null -> startTracking()
            ACTION_STOP  -> stopTracking()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopTracking()
        // stopTracking runs first, then the scope is cancelled, which ends any pending PTT
        // waiters, playback coroutines and play-count writes.
        serviceScope.cancel()
        super.onDestroy()
        Log.i(TAG, "Service zerstoert")
    }

    override fun onBind(intent: Intent?): IBinder? = null
    // endregion

    // region ---- Tracking ----

    private fun startTracking() {
        val notificationText = getString(R.string.notification_text)
        // The service enters the foreground on every start, before location updates are requested.
        startForeground(NOTIFICATION_ID, buildNotification(notificationText))

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS
        )
            .setMinUpdateIntervalMillis(LOCATION_MIN_INTERVAL_MS)
            .build()

        // A thrown exception, for example a SecurityException when location permission is missing,
        // is only logged; the service then stays in the foreground without receiving fixes.
        runCatching {
            fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )
        }.onFailure { e ->
            Log.e(TAG, "Standort-Updates konnten nicht gestartet werden", e)
        }

        Log.i(TAG, "GPS-Tracking gestartet")
    }

    private fun stopTracking() {
        // Updates are removed first so no later fix can start a sound. insideIds and
        // pendingPttWaypoint are left as they are.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        audioPlayer.stop()
        ValleRioInterruptionCoordinator.unregister(ValleRioInterruptionCoordinator.Source.GPS)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "GPS-Tracking gestoppt")
    }

    private fun checkWaypoints(location: Location) {
        // On the main thread, so fixes are checked one after another and insideIds and
        // pendingPttWaypoint are only touched there.
        serviceScope.launch(Dispatchers.Main) {
            // A failed read skips this fix and keeps insideIds, so no waypoint fires again.
            val waypoints = runCatching { repository.waypoints.first() }.getOrElse { return@launch }
            // insideIds holds the set from the previous fix. Example: insideIds is {A} and this
            // fix is inside A and B, so only B fires and the set becomes {A, B}; a later fix
            // inside neither empties it, so A fires again on re-entry.
            val currentlyInside = mutableSetOf<String>()

            for (waypoint in waypoints) {
                // An inactive waypoint never counts as inside, so deactivating it while the user
                // is in its radius drops its id, and reactivating it fires an entry again.
                if (!waypoint.isActive) continue

                // With a one-element array, distanceBetween writes only the distance in metres to
                // results[0] and no bearings.
                val results = FloatArray(1)
                Location.distanceBetween(
                    location.latitude,
                    location.longitude,
                    waypoint.latitude,
                    waypoint.longitude,
                    results
                )
                val distance = results[0]

                // The boundary is inclusive: with radiusMeters 50, a distance of exactly 50.0
                // counts as inside.
                if (distance <= waypoint.radiusMeters) {
                    currentlyInside.add(waypoint.id)
                    if (waypoint.id !in insideIds) {
                        Log.i(TAG, "Wegpunkt betreten: ${waypoint.name} (Entfernung: ${distance.toInt()}m)")
                        onWaypointEntered(waypoint)
                    }
                }
            }

            // retainAll followed by addAll leaves insideIds equal to currentlyInside.
            insideIds.retainAll(currentlyInside)
            insideIds.addAll(currentlyInside)
        }
    }

    private fun onWaypointEntered(waypoint: Waypoint) {
        // Benachrichtigung aktualisieren
        val notificationText = getString(R.string.notification_waypoint_reached, waypoint.name)
        // The notification text changes on every entry, even when no sound follows, and it is not
        // reset when the user leaves the radius.
        updateNotification(notificationText)

        // A blank soundUri ends here, before the rules are checked, so the play count is not
        // touched.
        if (waypoint.soundUri.isBlank()) {
            Log.d(TAG, "Kein Ton fuer Wegpunkt '${waypoint.name}' - keine Audiodatei")
            return
        }

        // Abspielregeln pruefen (PlaybackMode + playCount, Zeitplan-Fenster)
        if (!isPlaybackAllowed(waypoint)) {
            Log.i(TAG, "Ton nicht abgespielt - Abspielregel oder Zeitplan verhindert Wiedergabe: ${waypoint.name}")
            return
        }

        // PTT aktiv? Wegpunkt-Ton aufschieben bis PTT beendet
        val ptt = getPttManager()
        if (ptt != null && ptt.pttActive.value) {
            Log.i(TAG, "PTT aktiv - Wegpunkt '${waypoint.name}' wird aufgeschoben")
            // A later entry during the same PTT session overwrites this, so only the newest
            // deferred waypoint plays: entering A and then B while talking plays only B.
            pendingPttWaypoint = waypoint
            // Warten bis PTT false wird, dann abspielen
            serviceScope.launch(Dispatchers.Main) {
                // Each deferral waits until PTT is inactive, then ends. The first waiter to resume
                // takes and clears the pending waypoint, so any other waiter finds null and plays
                // nothing.
                ptt.pttActive.first { !it }
                // The playback rules are not checked again here; they were evaluated when the
                // waypoint was entered.
                val toPlay = pendingPttWaypoint
                pendingPttWaypoint = null
                if (toPlay != null) {
                    Log.i(TAG, "PTT beendet - verschobenen Wegpunkt '${toPlay.name}' wird abgespielt")
                    playValleRio(toPlay)
                }
            }
            return
        }

        playValleRio(waypoint)
    }

    private fun playValleRio(waypoint: Waypoint) {
        serviceScope.launch(Dispatchers.Main) {
            val mgr = getMusicManager()
            val settings: TourAudioSettings? = if (mgr != null) {
                runCatching {
                    // A blank tour name reads the settings of the tour "Standard"; a failed read
                    // gives null settings, and both ducking and restoring are then skipped.
                    val tourName = waypoint.tourName.ifBlank { "Standard" }
                    musicStore.settingsForTour(tourName).first()
                }.getOrNull()
            } else null

            // Ducking: Begleitmusik ausblenden
            if (mgr != null && settings != null && settings.enabled) {
                // The settings are applied before beforeValleRio. The same mgr and settings are
                // captured for restoreBackgroundMusic, so music is restored under the same
                // condition that ducked it.
                runCatching {
                    mgr.setCurrentSettings(settings)
                    mgr.beforeValleRio()
                }.onFailure { e ->
                    Log.w(TAG, "Begleitmusik before-Fehler: ${e.message}")
                }
            }

            val uri = waypoint.soundUri
            // Both callbacks unregister the GPS source and restore music in a coroutine on Main.
            // Only the completion callback increments the play count, so after a playback error a
            // ONCE waypoint still has count 0 and can play on its next entry. After play returns,
            // the GPS source is registered with isPlaying, pause and resume lambdas over this same
            // player.
            audioPlayer.play(
                applicationContext,
                uri,
                {
                    ValleRioInterruptionCoordinator.unregister(ValleRioInterruptionCoordinator.Source.GPS)
                    // Ducking: Begleitmusik wieder herstellen (Main-Thread uebergeben)
                    serviceScope.launch(Dispatchers.Main) {
                        Log.d(TAG, "Wegpunkt-Ton beendet (natural completion): ${waypoint.name}")

                        restoreBackgroundMusic(mgr, settings)
                    }
                    // Abspielzaehler inkrementieren
                    serviceScope.launch(Dispatchers.IO) {
                        // A failed increment is only logged, so the next entry sees the old count
                        // and may play again.
                        runCatching { repository.incrementPlayCount(waypoint.id) }
                            .onFailure { e ->
                                Log.e(TAG, "Fehler beim Inkrementieren von playCount fuer ${waypoint.name}", e)
                            }
                    }
                },
                { e ->
                    ValleRioInterruptionCoordinator.unregister(ValleRioInterruptionCoordinator.Source.GPS)
                    // Ducking: Auch bei Fehler Begleitmusik wiederherstellen (Main-Thread)
                    serviceScope.launch(Dispatchers.Main) {
                        Log.w(TAG, "Wegpunkt-Ton Fehler (${waypoint.name}): ${e.message}")

                        restoreBackgroundMusic(mgr, settings)
                    }
                },
            )

            // Wegpunkt-Player beim Unterbrechungs-Koordinator anmelden
            ValleRioInterruptionCoordinator.register(
                ValleRioInterruptionCoordinator.Source.GPS,
                { audioPlayer.isPlaying() },
                { audioPlayer.pause() },
                { audioPlayer.resume() }
            )
        }
    }

    /**
     * Music is restored only when the settings allowed ducking, matching the check in
     * playValleRio.
     */
    private fun restoreBackgroundMusic(mgr: BackgroundMusicManager?, settings: TourAudioSettings?) {
        if (mgr != null && settings != null && settings.enabled) {
            runCatching { mgr.afterValleRio() }
                .onFailure { e ->
                    Log.w(TAG, "Begleitmusik after-Fehler: ${e.message}")
                }
        }
    }

    /**
     * Prueft ob die Abspielregeln einen Ton erlauben.
     *   - PlaybackMode (einmalig, bis N-mal, immer) + Abspielzaehler
     *   - Zeitschaltuhr (Start-Zeit, End-Zeit, Tages-Zeitfenster)
     */
    private fun isPlaybackAllowed(waypoint: Waypoint): Boolean {
        // One timestamp serves both absolute bounds; the daily window below uses the local time
        // from Calendar instead.
        val now = System.currentTimeMillis()

        // PlaybackMode + playCount
        when (waypoint.playbackMode) {
            // ONCE allows a sound only while playCount is exactly 0.
            de.vallerio.data.PlaybackMode.ONCE -> if (waypoint.playCount != 0) return false
            de.vallerio.data.PlaybackMode.LIMITED_COUNT -> {
                val max = waypoint.maxPlayCount
                // A missing or non-positive maxPlayCount blocks every play. With max 3, count 2
                // plays and count 3 does not.
                if (max == null || max <= 0 || waypoint.playCount >= max) return false
            }
            de.vallerio.data.PlaybackMode.EVERY_ENTRY -> {} // immer erlaubt
        }

        // Zeitschaltuhr pruefen
        if (!waypoint.scheduleEnabled) return true

        // When the schedule is disabled, none of the time checks below run. Both absolute bounds
        // are inclusive: now equal to start or to end is allowed.
        val start = waypoint.scheduleStartMillis
        if (start != null && now < start) {
            Log.d(TAG, "Zeitplan: Startzeit noch nicht erreicht fuer '${waypoint.name}'")
            return false
        }

        val end = waypoint.scheduleEndMillis
        if (end != null && now > end) {
            Log.d(TAG, "Zeitplan: Endzeitpunkt ueberschritten fuer '${waypoint.name}'")
            return false
        }

        // Tages-Zeitfenster pruefen (minutes-of-day: 0-1439)
        val dayStart = waypoint.allowedStartMinutes
        val dayEnd   = waypoint.allowedEndMinutes
        if (dayStart != null || dayEnd != null) {
            val cal = Calendar.getInstance()
            // Seconds are ignored: 14:07:59 gives 14 * 60 + 7 = 847.
            val nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

            // Both bounds are inclusive. For a window that crosses midnight, such as 1320 to 360:
            // 23:30 (1410) is allowed, 03:00 (180) is allowed, and 12:00 (720) is blocked. Equal
            // bounds allow only that one minute.
            if (dayStart != null && dayEnd != null) {
                // Normaler Fall: 08:00 bis 20:00 oder Mitternacht-ueberschreitend (22:00 bis 06:00)
                val allowed = if (dayStart <= dayEnd) {
                    nowMinutes in dayStart..dayEnd
                } else {
                    nowMinutes >= dayStart || nowMinutes <= dayEnd
                }
                if (!allowed) {
                    Log.d(TAG, "Zeitplan: Ausserhalb des Tages-Zeitfensters fuer '${waypoint.name}'")
                    return false
                }
            } else if (dayStart != null) {
                // With only a start, the window runs from dayStart until midnight.
                if (nowMinutes < dayStart) {
                    Log.d(TAG, "Zeitplan: Vor dem Tages-Start fuer '${waypoint.name}'")
                    return false
                }
            } else if (dayEnd != null) {
                // With only an end, the window runs from midnight through dayEnd.
                if (nowMinutes > dayEnd) {
                    Log.d(TAG, "Zeitplan: Nach dem Tages-Ende fuer '${waypoint.name}'")
                    return false
                }
            }
        }

        return true
    }
    // endregion

    // region ---- Benachrichtigung ----

    private fun createNotificationChannel() {
        // Low importance shows the persistent tracking notice without sound, and the badge is
        // turned off.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one immutable PendingIntent on
        // every rebuild; tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setOngoing keeps the notice from being swiped away, and FOREGROUND_SERVICE_IMMEDIATE
        // asks for it to be shown at once, without the delay the system may otherwise apply.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Posting under NOTIFICATION_ID only changes the text of the existing foreground
        // notification.
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }
    // endregion
}
