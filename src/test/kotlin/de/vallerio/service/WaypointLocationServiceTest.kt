/*
 * Runs WaypointLocationService against simulated GPS fixes and uses each waypoint's stored
 * playCount as the sign that its sound played. The tests cover four rules: one play per entry into
 * the radius, no play when the playback mode, count limit, schedule or active flag forbids it, and
 * a sound held back while live PTT is active that plays once PTT ends. setUp resets the process
 * singletons, grants location and empties the waypoints; tearDown releases the PTT manager the
 * tests may have started.
 */
package de.vallerio.service

import android.app.NotificationManager
import android.content.Intent
import de.vallerio.data.PlaybackMode
import de.vallerio.data.Waypoint
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.ServiceTestSupport.app
import de.vallerio.service.ServiceTestSupport.media
import de.vallerio.service.ServiceTestSupport.settle
import de.vallerio.service.ServiceTestSupport.simulate
import de.vallerio.service.ServiceTestSupport.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaypointLocationServiceTest {
    private val repo = WaypointRepository(app)
    /**
     * A 50 m circle around 47.0/11.0, and every fix in these tests is placed relative to it.
     */
    private val here = Waypoint(name = "Brunnen", latitude = 47.0, longitude = 11.0, radiusMeters = 50f)

    @Before
    fun setUp() = runBlocking {
        ServiceTestSupport.resetSingletons()
        ServiceTestSupport.grantLocation()
        repo.saveAll(emptyList())
    }

    @After
    fun tearDown() = LivePttManager.getInstance(app).release()

    /**
     * The start intent carries only the action; it is built directly rather than taken from the
     * started-service queue.
     */
    private fun startService() = Robolectric.buildService(
        WaypointLocationService::class.java, Intent().setAction(WaypointLocationService.ACTION_START)
    ).create().startCommand(0, 1)

    /**
     * Maps name to playCount as stored in the repository; associate keeps only one entry per name,
     * so names within a test must be unique.
     */
    private fun counts() = runBlocking { repo.waypoints.first().associate { it.name to it.playCount } }

    @Test
    fun enteringTheRadiusPlaysOncePerEntryAndCountsThePlay() {
        runBlocking { repo.saveAll(listOf(here.copy(soundUri = media("file:///s/brunnen.mp3")))) }
        startService()

        simulate(47.0, 11.0002, 10)   // about 15 m away: inside
        waitFor("first entry plays and counts") { counts()["Brunnen"] == 1 }
        // Collects the text of every posted notification; at least one must mention the waypoint
        // that played.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.text") }
        assertTrue(shown.toString(), shown.any { it?.contains("Brunnen") == true })

        simulate(47.0, 11.0001, 20)   // still inside: no new entry
        // settle gives a wrong second play time to happen, so the unchanged count later proves
        // there was none.
        settle()
        simulate(47.01, 11.0, 30)     // about 1 km away: left
        settle()
        // Neither staying inside nor leaving the radius added a play.
        assertEquals(1, counts()["Brunnen"])
        simulate(47.0, 11.0, 40)      // back inside: a new entry
        waitFor("second entry plays") { counts()["Brunnen"] == 2 }
    }

    @Test
    fun playbackRulesAndScheduleDecideWhetherTheSoundPlays() {
        val sound = media("file:///s/rule.mp3")
        val now = System.currentTimeMillis()
        runBlocking {
            // Only "left" may play: "once" already played, "full" is at its limit of 2, "later"
            // starts an hour from now, "over" ended an hour ago and "off" is inactive. "left" has
            // 1 of 2 plays, so it goes to 2.
            repo.saveAll(listOf(
                here.copy(id = "1", name = "once", soundUri = sound, playbackMode = PlaybackMode.ONCE, playCount = 1),
                here.copy(id = "2", name = "full", soundUri = sound, playbackMode = PlaybackMode.LIMITED_COUNT, maxPlayCount = 2, playCount = 2),
                here.copy(id = "3", name = "later", soundUri = sound, scheduleEnabled = true, scheduleStartMillis = now + 3_600_000),
                here.copy(id = "4", name = "over", soundUri = sound, scheduleEnabled = true, scheduleEndMillis = now - 3_600_000),
                here.copy(id = "5", name = "off", soundUri = sound, isActive = false),
                here.copy(id = "6", name = "left", soundUri = sound, playbackMode = PlaybackMode.LIMITED_COUNT, maxPlayCount = 2, playCount = 1)
            ))
        }
        startService()
        simulate(47.0, 11.0, 10)
        waitFor("the one allowed waypoint plays") { counts()["left"] == 2 }
        // After "left" counts, settle waits further so a late play of any other waypoint would
        // show up in the map below.
        settle()
        assertEquals(mapOf("once" to 1, "full" to 2, "later" to 0, "over" to 0, "off" to 0, "left" to 2), counts())
    }

    @Test
    fun entryDuringPttIsDeferredUntilPttEnds() {
        runBlocking { repo.saveAll(listOf(here.copy(soundUri = media("file:///s/ptt.mp3")))) }
        // PTT is started before the service, so the very first entry already meets it as active.
        val ptt = LivePttManager.getInstance(app)
        ptt.startPtt()
        assertTrue(ptt.pttActive.value)
        startService()

        simulate(47.0, 11.0, 10)
        settle()
        // The entry was held back rather than dropped: stopping PTT alone brings the count to 1.
        assertEquals(0, counts()["Brunnen"])
        ptt.stopPtt()
        waitFor("deferred sound plays after PTT") { counts()["Brunnen"] == 1 }
    }
}
