/*
 * Drives MainActivity's home screen through Compose semantics and checks the audio it starts,
 * using the view model, the shadow MediaPlayers and AtmoPlaybackService's state. The rule chain
 * clears the stores, resets the singletons and installs a MediaPlayer create listener before the
 * Compose rule launches the activity. As a result, every player the activity creates lands in
 * players, in creation order. Music commands leave as started-service intents, and deliverMusic
 * feeds them by hand into one AtmoPlaybackService controller. Waypoint sounds are registered as 60
 * s long, so they are still playing at every check.
 */
package de.vallerio.ui.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.vallerio.MainActivity
import de.vallerio.ui.CleanStoresRule
import de.vallerio.data.PlaybackMode
import de.vallerio.data.PlaylistItem
import de.vallerio.data.Waypoint
import de.vallerio.data.audioRoutingDataStore
import de.vallerio.data.dataStore
import de.vallerio.data.musicDataStore
import de.vallerio.data.versionNoticeDataStore
import de.vallerio.service.AtmoPlaybackService
import de.vallerio.service.ServiceTestSupport
import de.vallerio.service.ServiceTestSupport.media
import de.vallerio.viewmodel.WaypointViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Home screen audio from MainActivity: manual player, single play, tour counter, music, live PTT. */
@RunWith(RobolectricTestRunner::class)
class HomeAudioTest {
    /**
     * This is not a rule on its own; it runs only inside the RuleChain, after
     * CleanStoresRule.before.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Filled by the create listener, and reset with a new test instance.
     */
    private val players = mutableListOf<MediaPlayer>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        CleanStoresRule({ listOf(it.dataStore, it.musicDataStore, it.versionNoticeDataStore, it.audioRoutingDataStore) }, setUp = {
            ServiceTestSupport.resetSingletons()
            ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        })
    ).around(compose)

    private fun ctx(): Context = ApplicationProvider.getApplicationContext()

    /**
     * Returns the activity's own WaypointViewModel, the instance the screen is bound to.
     */
    private val vm get() = ViewModelProvider(compose.activity)[WaypointViewModel::class.java]
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickCd(cd: String) = compose.onNodeWithContentDescription(cd).performClick()
    /**
     * Scrolls the scrollable list until a node with this text or content description exists, so
     * that later clicks can find it.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text) or hasContentDescription(text))
    /**
     * Matches on a substring, so a label such as "Läuft: Brunnen" is found inside longer text; the
     * wait fails after 5 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * last() throws while players is empty, so this is read only after something has been played.
     */
    private val playing get() = players.last().isPlaying

    /** Two waypoints with sounds in "Standard", shown on the home screen. */
    private fun twoWaypoints() {
        // One minute per sound keeps each player running through all later checks.
        listOf(
            Waypoint(id = "a", name = "Brunnen", soundUri = media("file:///w/a.mp3", 60_000), soundName = "a.mp3"),
            Waypoint(id = "b", name = "Turm", soundUri = media("file:///w/b.mp3", 60_000), soundName = "b.mp3")
        ).forEach { vm.upsert(it) }
        // The cards are clicked only once both waypoints have reached the view model's flow.
        compose.waitUntil(5_000) { vm.waypoints.value.size == 2 }
    }

    /**
     * A single controller is created on the first music intent, so later intents reach the same
     * service instance, as repeated start requests would.
     */
    private var musicService: ServiceController<AtmoPlaybackService>? = null
    private var startId = 0

    /** Hands the music commands sent so far to the music service, as the system would. */
    private fun deliverMusic() {
        // The sequence ends when nextStartedService returns null, which drains the queue; intents
        // for other services are taken out and dropped.
        generateSequence { shadowOf(compose.activity.application).nextStartedService }
            .filter { it.component?.className == AtmoPlaybackService::class.java.name }
            .forEach { intent ->
                val c = musicService ?: Robolectric.buildService(AtmoPlaybackService::class.java, intent).create()
                musicService = c
                // startId grows with each delivered intent, as the system numbers start requests.
                c.withIntent(intent).startCommand(0, ++startId)
            }
        // Runs work the service posted on the main looper, then lets Compose recompose from the
        // new state.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Opens the music dialog from the top bar's menu and switches music on. */
    private fun openMusicDialogEnabled() {
        clickCd("Weitere Optionen")
        compose.onNodeWithText("Begleitmusik wählen").performScrollTo().performClick()
        // The music switch is the only toggleable node inside the dialog.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun manualPlayerPlaysNextAndStops() {
        twoWaypoints()
        scrollTo("Manuelle Wiedergabe")
        clickCd("Wiedergabe / Pause")
        waitFor("Läuft: Brunnen")
        assertTrue(playing)
        clickCd("Nächster Wegpunkt")
        waitFor("Läuft: Turm")
        // After "Nächster Wegpunkt" the newest player holds the second waypoint's file, b.mp3.
        assertEquals(DataSource.toDataSource(ctx(), Uri.parse("file:///w/b.mp3")), shadowOf(players.last()).dataSource)
        assertTrue(vm.manualPlaying.value && playing)
        clickCd("Stopp")
        compose.waitForIdle()
        assertFalse(vm.manualPlaying.value)
        // No "Läuft:" label is left once manual play is stopped.
        compose.onAllNodes(hasText("Läuft:", substring = true)).assertCountEquals(0)
    }

    @Test
    fun singlePlayOnACardTogglesPause() {
        twoWaypoints()
        // The first "Abspielen" button belongs to the first card, waypoint "a".
        compose.onAllNodes(hasContentDescription("Abspielen")).onFirst().performClick()
        compose.waitUntil { vm.singlePlayingActive.value }
        assertEquals("a", vm.singlePlayingWaypointId.value)
        assertTrue(playing)
        clickCd("Pause")
        compose.waitUntil { !vm.singlePlayingActive.value }
        assertFalse(playing)
        // Pausing keeps the waypoint id, which is what lets the next play resume it.
        assertEquals("a", vm.singlePlayingWaypointId.value)
        compose.onAllNodes(hasContentDescription("Abspielen")).onFirst().performClick()
        compose.waitUntil { vm.singlePlayingActive.value }
        assertTrue(playing)
        // Play, pause and play again used one MediaPlayer in total.
        assertEquals("resumed, not loaded again", 1, players.size)
    }

    @Test
    fun tourCounterAppliesLimitedCountToTheTour() {
        twoWaypoints()
        // A waypoint in another tour; setting the Standard tour's counter must leave its mode
        // alone.
        vm.upsert(Waypoint(id = "h", name = "Hafen", tourName = "Hafen"))
        compose.waitUntil(5_000) { vm.waypoints.value.size == 3 }
        scrollTo("Tour-Wiedergabe")
        compose.onAllNodes(hasText("Einstellen")).onFirst().performClick()
        // The dialog shows the current mode, "Bei jedem Betreten"; clicking it opens the mode
        // choice.
        compose.onNode(hasText("Bei jedem Betreten") and hasAnyAncestor(isDialog())).performClick()
        click("Begrenzte Anzahl")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("2")
        click("Übernehmen")
        // Exactly two waypoints get LIMITED_COUNT, a and b, with the limit 2 typed into the
        // dialog.
        compose.waitUntil(5_000) { vm.waypoints.value.count { it.playbackMode == PlaybackMode.LIMITED_COUNT } == 2 }
        val byId = vm.waypoints.value.associateBy { it.id }
        assertEquals(listOf(2, 2), listOf(byId["a"]!!.maxPlayCount, byId["b"]!!.maxPlayCount))
        assertEquals(PlaybackMode.EVERY_ENTRY, byId["h"]!!.playbackMode)
        scrollTo("Tour-Wiedergabe")
        // The tour card now names the chosen mode.
        compose.onNodeWithText("Begrenzte Anzahl").assertExists()
    }

    @Test
    fun savedMusicPlaysInItsServiceAndPausesForAWaypointSound() {
        twoWaypoints()
        openMusicDialogEnabled()
        compose.onNodeWithText("Audiodateien hinzufügen").performScrollTo().performClick()
        val song = Uri.parse(media("file:///m/lied.mp3", 60_000))
        // The file picker opened by "Audiodateien hinzufügen" is answered with the song's URI, as
        // the system document picker would answer.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(song))
        waitFor("lied.mp3")
        click("Speichern")
        compose.waitUntil(5_000) { vm.musicSettings.value.enabled }
        assertEquals(listOf(PlaylistItem(song.toString(), "lied.mp3")), vm.musicSettings.value.localPlaylist)
        // The picked URI's permission was persisted, so the playlist can still open it later.
        assertEquals(listOf(song), ctx().contentResolver.persistedUriPermissions.map { it.uri })

        scrollTo("Musik abspielen / pausieren")
        clickCd("Musik abspielen / pausieren")
        deliverMusic()
        // The service's static state, reset in setUp, now reports playing after the play command
        // was delivered.
        assertTrue(AtmoPlaybackService.state.value.isPlaying)
        waitFor("lied.mp3 · Titel 1 von 1")

        scrollTo("Brunnen")
        // Playing a waypoint sound sends a command to the music service; once it is delivered,
        // music is paused while the waypoint's player plays.
        compose.onAllNodes(hasContentDescription("Abspielen")).onFirst().performClick()
        deliverMusic()
        assertFalse(AtmoPlaybackService.state.value.isPlaying)
        assertTrue(playing)
    }

    @Test
    fun streamWithoutHttpUrlIsNotSaved() {
        openMusicDialogEnabled()
        click("Online-Stream")
        // An ftp URL is added to the stream field, but saving shows the scheme error and leaves
        // music disabled.
        compose.onNode(hasSetTextAction() and hasText("Stream-URL")).performScrollTo().performTextReplacement("ftp://radio.test/live")
        compose.onNodeWithText("Hinzufügen").performScrollTo().performClick()
        click("Speichern")
        waitFor("Die URL muss mit http:// oder https:// beginnen")
        assertFalse(vm.musicSettings.value.enabled)
    }

    @Test
    fun pttAsksForTheMicrophoneThenPausesAndResumesPlayingAudio() {
        twoWaypoints()
        scrollTo("Manuelle Wiedergabe")
        clickCd("Wiedergabe / Pause")
        compose.waitUntil { vm.manualPlaying.value }

        scrollTo("Live starten")
        click("Live starten")
        // The click only requests RECORD_AUDIO; the test then grants it and reports the result to
        // the activity, as the system would.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitUntil { vm.pttManager.pttActive.value }
        // Live PTT paused the manual player, and ending it resumes the same player.
        assertFalse(playing)

        click("Live beenden")
        compose.waitUntil { !vm.pttManager.pttActive.value }
        assertTrue(playing)
    }
}
