/*
 * Runs BackgroundMusicManager against AtmoPlaybackService: the manager starts command intents,
 * deliver() hands them to one shared service controller and runs the main looper, and assertions
 * read the service's state flow. idle() advances the looper so positions grow, titles end and
 * fades run. The tests cover play, pause, resume, skipping, stopping, ended and unplayable
 * sources, and the hooks around waypoint audio that pause or duck the music.
 */
package de.vallerio.service

import android.content.Intent
import android.os.Looper
import de.vallerio.data.MusicSourceType
import de.vallerio.data.PlaylistItem
import de.vallerio.data.StreamEntry
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.WaypointMusicBehavior
import de.vallerio.service.ServiceTestSupport.app
import de.vallerio.service.ServiceTestSupport.media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackTest {
    private lateinit var mgr: BackgroundMusicManager
    /**
     * Built from the first delivered intent and then reused, so every later command reaches the
     * same service instance.
     */
    private var controller: ServiceController<AtmoPlaybackService>? = null
    /**
     * Raised per delivered command so each startCommand gets a new start id.
     */
    private var startId = 0
    /**
     * Read on each access, so assertions see the service's latest state.
     */
    private val state get() = AtmoPlaybackService.state.value

    @Before
    fun setUp() {
        ServiceTestSupport.resetSingletons()
        mgr = BackgroundMusicManager.getInstance(app)
    }

    /**
     * Each title becomes a file URI passed through media() with length ms; duck volume 0.25 and
     * 200 ms fades are fixed.
     */
    private fun playlist(vararg titles: String, ms: Int = 60_000, behavior: WaypointMusicBehavior = WaypointMusicBehavior.PAUSE_RESUME) =
        TourAudioSettings(
            enabled = true, behavior = behavior, duckVolume = 0.25f, fadeDurationMs = 200,
            localPlaylist = titles.map { PlaylistItem(media("file:///m/$it.mp3", ms), it) }
        )

    /** Hands the commands the player sent to the service, as the system would. */
    private fun deliver(): List<Intent> {
        // Drains every intent started since the last call; the sequence ends at the first null.
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        for (intent in sent) {
            val c = controller ?: Robolectric.buildService(AtmoPlaybackService::class.java, intent).create()
            controller = c
            c.withIntent(intent).startCommand(0, ++startId)
        }
        // Running the main looper after the commands lets posted player callbacks update the state
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle()
        return sent
    }

    private fun play(settings: TourAudioSettings) {
        mgr.setCurrentSettings(settings)
        mgr.startMusic()
        deliver()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startPauseResumeNextStopChangeTheState() {
        play(playlist("A", "B", "C"))
        // The whole state is compared at once, so any field set differently after start fails
        // here.
        assertEquals(MusicPlaybackState(true, true, "A", "Lokale Playlist", false, 0, 60_000, 0, 3, "B", true), state)
        val service = shadowOf(controller!!.get())
        assertEquals("A", service.lastForegroundNotification.extras.getString("android.title"))
        // Advancing 2.5 s must move the position past 2 000 ms, leaving slack for start-up.
        idle(2_500)
        assertTrue(state.positionMs >= 2_000)

        mgr.pauseMusic(); deliver()
        assertFalse(state.isPlaying)
        assertTrue(state.hasContent)
        mgr.startMusic()
        // startMusic after a pause sends a single resume command rather than restarting the
        // playlist.
        assertEquals("de.vallerio.atmo.ACTION_RESUME", deliver().single().action)
        assertTrue(state.isPlaying)

        mgr.nextTrack(); deliver()
        assertEquals(listOf("B", "C", 1), listOf(state.currentTitle, state.nextTitle, state.playlistIndex))
        // Two steps back from B go to A and then wrap to the last title, C.
        mgr.previousTrack(); mgr.previousTrack(); deliver()
        assertEquals("C", state.currentTitle)

        mgr.stopMusic(); deliver()
        // After stop the state equals its default, and the service has left the foreground and
        // stopped itself.
        assertEquals(MusicPlaybackState(), state)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun endedTitlesMoveOnAndUnplayableSourcesAreSkipped() {
        // With 200 ms titles, idling 300 ms ends X and moves on to Y.
        play(playlist("X", "Y", ms = 200))
        idle(300)
        assertEquals("Y", state.currentTitle)

        mgr.stopMusic(); deliver()
        val good = StreamEntry(media("http://radio.test/live"), "Radio")
        // The gone URL is not passed through media(); the state shows it skipped, with Radio
        // playing and Weg as the next title.
        play(TourAudioSettings(enabled = true, sourceType = MusicSourceType.STREAM_URL,
            streamPlaylist = listOf(StreamEntry("http://radio.test/gone", "Weg"), good)))
        assertEquals(MusicPlaybackState(true, true, "Radio", "Online-Stream", true, 0, 0, -1, 0, "Weg", true), state)

        mgr.stopMusic(); deliver()
        // A single unplayable stream leaves nothing to fall back to, so the state reports no
        // content.
        play(TourAudioSettings(enabled = true, sourceType = MusicSourceType.STREAM_URL, streamUrl = "http://radio.test/gone"))
        assertFalse(state.hasContent)
    }

    @Test
    fun pauseResumeHookPausesOnlyMusicThatPlayed() {
        play(playlist("A"))
        mgr.beforeValleRio()
        // While music plays, the hook before waypoint audio sends exactly one pause command; the
        // hook after resumes it.
        assertEquals("de.vallerio.atmo.ACTION_PAUSE", deliver().single().action)
        assertFalse(state.isPlaying)
        mgr.afterValleRio(); deliver()
        assertTrue(state.isPlaying)

        mgr.pauseMusic(); deliver()
        mgr.beforeValleRio(); mgr.afterValleRio()
        // Music the user paused stays paused: the hooks send no commands at all.
        assertTrue(deliver().isEmpty())
        assertFalse(state.isPlaying)

        // Autostart starts music that never ran once the waypoint audio ends.
        mgr.stopMusic(); deliver()
        mgr.setCurrentSettings(playlist("A").copy(autoStartAfterWaypoint = true))
        mgr.beforeValleRio(); mgr.afterValleRio(); deliver()
        assertTrue(state.isPlaying)
    }

    @Test
    fun duckHookLowersAndRestoresTheVolumeWithoutPausing() {
        play(playlist("A", behavior = WaypointMusicBehavior.DUCK_UNDERLAY))
        // In duck mode the hook lowers the volume by set-volume commands instead of pausing;
        // idling 300 ms outlasts the 200 ms fade.
        mgr.beforeValleRio(); idle(300)
        val down = deliver()
        assertTrue(down.all { it.action == "de.vallerio.atmo.ACTION_SET_VOLUME" })
        // The fade ends on the settings' duck volume of 0.25.
        assertEquals(0.25f, down.last().getFloatExtra("volume", -1f))
        assertTrue(state.isPlaying)

        mgr.afterValleRio(); idle(300)
        // After the waypoint audio the fade ends at full volume 1.
        assertEquals(1f, deliver().last().getFloatExtra("volume", -1f))
    }
}
