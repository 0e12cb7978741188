/*
 * Drives TrackRecordingService under Robolectric through the intents that TrackRecordingManager
 * sends, feeds it GPS fixes, and checks the manager's flows and the stored track. The service is
 * built by hand from the next started-service intent, because Robolectric does not run started
 * services by itself. The stop command goes through the same controller.
 */
package de.vallerio.service

import de.vallerio.repository.WaypointRepository
import de.vallerio.service.ServiceTestSupport.app
import de.vallerio.service.ServiceTestSupport.simulate
import de.vallerio.service.ServiceTestSupport.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackRecordingServiceTest {
    /**
     * setUp empties the "Harz" track in this repository, so the later size check counts only this
     * test's points.
     */
    private val repo = WaypointRepository(app)

    @Before
    fun setUp() = runBlocking { repo.clearGpsTrack("Harz") }

    @Test
    fun locationsBecomeTrackPointsAndStopSavesThem() {
        ServiceTestSupport.grantLocation()
        TrackRecordingManager.startRecording(app, "Harz")
        // The service is created first, then startCommand delivers the intent that startRecording
        // queued.
        val controller = Robolectric.buildService(TrackRecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals(2001, shadowOf(controller.get()).lastForegroundNotificationId)

        simulate(51.8, 10.6, 10)
        simulate(51.8001, 10.6, 20)   // about 11 m on
        simulate(51.80011, 10.6, 30)  // about 1 m: below the minimum distance, no point
        simulate(51.8002, 10.6, 40)
        // Only three of the four fixes become points: the 1 m step is dropped, and the recorded
        // latitudes keep their arrival order.
        assertEquals(listOf(51.8, 51.8001, 51.8002), TrackRecordingManager.currentTrack.value.map { it.latitude })

        TrackRecordingManager.stopRecording(app)
        // the stop ends in stopSelf, and the system then destroys the service at once
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).destroy()
        // The stored track is polled rather than read once, because the check only holds after
        // three points reach the repository.
        waitFor("track saved under its tour") { runBlocking { repo.gpsTracks.first()["Harz"]?.size == 3 } }
        assertFalse(TrackRecordingManager.isRecording.value)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun withoutLocationPermissionNothingIsRecorded() {
        // No grantLocation call here, so the location permission stays denied.
        TrackRecordingManager.startRecording(app, "Harz")
        val controller = Robolectric.buildService(TrackRecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        simulate(51.8, 10.6, 10)
        // Without permission the service gives up at once: the recording flag drops, the fix adds
        // no point, and the service stops itself without ever going into the foreground, so the
        // notification id stays 0.
        assertFalse(TrackRecordingManager.isRecording.value)
        assertTrue(TrackRecordingManager.currentTrack.value.isEmpty())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(0, shadowOf(controller.get()).lastForegroundNotificationId)
    }
}
