/*
 * Follows push-to-talk from LivePttManager to LivePttService under Robolectric: intents the
 * manager starts are taken from the shadow app and handed to a service Robolectric builds. A fake
 * audio source counts microphone reads so relaying can be awaited, and the captured recorder's
 * state shows its release. Singletons are reset before each test and the audio source cleared
 * after it.
 */
package de.vallerio.service

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioRecord
import de.vallerio.data.AudioRoutingSettings
import de.vallerio.data.AudioRoutingStore
import de.vallerio.service.ServiceTestSupport.app
import de.vallerio.service.ServiceTestSupport.settle
import de.vallerio.service.ServiceTestSupport.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LivePttServiceTest {
    @Before
    fun setUp() = ServiceTestSupport.resetSingletons()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun startRelaysTheChosenDevicesAndStopReleasesThem() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val reads = AtomicInteger()
        var record: AudioRecord? = null
        // The provider receives the AudioRecord the service creates; it is kept so its state can
        // be checked later.
        ShadowAudioRecord.setSourceProvider { r ->
            record = r
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Each read sleeps 5 ms and reports all n samples filled, so the relay loop runs
                 * at a steady pace without real audio.
                 */
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                    reads.incrementAndGet(); Thread.sleep(5); return n
                }
            }
        }
        val ptt = LivePttManager.getInstance(app)
        ptt.saveRoutingSettings(AudioRoutingSettings(5, 7))
        // The routing is saved asynchronously, so the store is polled until 5 and 7 read back
        // before starting.
        waitFor("routing saved") { runBlocking { AudioRoutingStore(app).settings.first() } == AudioRoutingSettings(5, 7) }
        settle()
        ptt.startPtt()
        // The manager only requests the service; its intent carries the saved input and output
        // device ids.
        val start = shadowOf(app).nextStartedService
        assertEquals(LivePttService.ACTION_START_PTT, start.action)
        assertEquals(5, start.getIntExtra(LivePttService.EXTRA_INPUT_DEVICE_ID, -1))
        assertEquals(7, start.getIntExtra(LivePttService.EXTRA_OUTPUT_DEVICE_ID, -1))

        val controller = Robolectric.buildService(LivePttService::class.java, start).create().startCommand(0, 1)
        // More than three reads shows the loop keeps reading rather than stopping after one
        // buffer.
        waitFor("microphone is read and relayed") { reads.get() > 3 }
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record!!.recordingState)

        ptt.stopPtt()
        assertFalse(ptt.pttActive.value)
        // The manager's stop intent goes to the same service instance with start id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Release happens off the test thread, so the recorder state is polled until
        // uninitialised.
        waitFor("recorder released") { record!!.state == AudioRecord.STATE_UNINITIALIZED }
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun stopFromTheNotificationEndsPttInTheManager() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val ptt = LivePttManager.getInstance(app)
        ptt.startPtt()
        val controller = Robolectric.buildService(LivePttService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The foreground notification has exactly one action; its PendingIntent's saved intent is
        // delivered as a tap would.
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent
        controller.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        // Stopping from the service side clears the manager's active flag too.
        assertFalse(ptt.pttActive.value)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun pttNotificationDoesNotReplaceTheRecordingOne() {
        // The location grant lets the recording service start, so both foreground services run
        // together.
        ServiceTestSupport.grantLocation()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        Robolectric.buildService(TrackRecordingService::class.java,
            Intent().setAction(TrackRecordingService.ACTION_START).putExtra(TrackRecordingService.EXTRA_TOUR_NAME, "Harz")
        ).create().startCommand(0, 1)
        val ptt = Robolectric.buildService(LivePttService::class.java, Intent().setAction(LivePttService.ACTION_START_PTT))
            .create().startCommand(0, 1)
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") }
        // Two notifications mean the PTT one did not reuse the recording notification's id, which
        // would have replaced it.
        assertEquals(2, texts.size)
        ptt.destroy()
    }
}
