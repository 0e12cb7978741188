/*
 * Gives the service and UI tests one Robolectric harness: the test Application, a reset of
 * process-wide managers, location permission, sounds the shadow MediaPlayer can prepare, simulated
 * GPS fixes, and loops that drive the main looper. Tests call resetSingletons and grantLocation
 * before starting a service, and register each sound with media before saving it into a waypoint.
 * They then push fixes with simulate and check results with waitFor, or with settle when they
 * check that nothing happened.
 */
package de.vallerio.service

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Shared setup of the service tests. */
internal object ServiceTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The managers are process singletons holding the first test's Application; each test starts
     * them afresh so their intents are recorded on this test's Application.
     */
    fun resetSingletons() {
        // Each pair names a class and its static field, and the reflective set to null drops the
        // cached manager so the next access builds one on the current Application. Field names
        // must match each class exactly (LivePttManager's is INSTANCE), or getDeclaredField
        // throws.
        for ((cls, field) in listOf(
            BackgroundMusicManager::class.java to "instance",
            AtmoResumeManager::class.java to "instance",
            LivePttManager::class.java to "INSTANCE"
        )) cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // The playback state flow is static too, so resetting it to a default MusicPlaybackState
        // keeps one test's isPlaying from leaking into the next.
        @Suppress("UNCHECKED_CAST")
        (AtmoPlaybackService::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(null) as MutableStateFlow<MusicPlaybackState>).value = MusicPlaybackState()
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** A playable sound of [durationMs] for MediaPlayer. */
    fun media(uri: String, durationMs: Int = 200): String {
        // ShadowMediaPlayer can only prepare data sources it has MediaInfo for; this one lasts
        // durationMs with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(durationMs, 0)
        )
        return uri
    }

    /** Feeds a GPS fix; [second] keeps fixes apart in time as the location request wants. */
    fun simulate(lat: Double, lng: Double, second: Long) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            // Both clocks are derived from one value, so second 10 gives time 10 000 ms and 10 000
            // 000 000 ns of elapsed realtime, and later fixes are always newer on both.
            time = second * 1000; elapsedRealtimeNanos = second * 1_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        // Idling runs the location callback queued on the main looper before simulate returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and lets IO coroutines work) until [cond] holds or 5 s pass. */
    fun waitFor(message: String, cond: () -> Boolean) {
        // Each round checks cond first, then advances the main looper 100 ms and sleeps 20 ms of
        // real time so work on other threads can finish.
        repeat(100) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // One last check after the rounds; if it still fails, the assertion reports message.
        assertTrue(message, cond())
    }

    /** Lets pending work run for a while, for checks that something did not happen. */
    fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
