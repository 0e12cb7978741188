/*
 * Tests WaypointViewModel directly on the Robolectric application, with no activity, reading
 * results both from its StateFlows and from its repository. DataStore answers come from its own
 * thread and may resume on the main thread, so the helpers run repository calls on Dispatchers.IO
 * and spin the main looper until a condition holds. Every test starts from an empty store with
 * only "Standard" listed. The tests cover tours, waypoint ordering, the manual playlist with music
 * hooks, tour playback modes, draft import, track recording and location fetching, and tearDown
 * clears TrackRecordingManager's shared track.
 */
package de.vallerio.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaybackMode
import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.service.AtmoPlaybackService
import de.vallerio.service.TrackRecordingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaypointViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Recreated in setUp for every test, while the DataStore behind its repository outlives it.
     */
    private lateinit var vm: WaypointViewModel

    /** Runs the main looper until [cond] holds (DataStore answers from its own thread). */
    private fun until(what: String, cond: () -> Boolean) {
        // The 30-second deadline turns a hang into a failure naming the awaited condition. Each
        // round drains the main looper and then sleeps 5 ms so other threads can deliver.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(5)
        }
    }

    /** Lets late repository answers arrive. */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }

    /**
     * Runs [block] off the main thread while the main looper keeps going: DataStore may resume
     * on the main thread, so blocking it would hang.
     */
    private fun <T> io(block: suspend () -> T): T {
        // The async job starts at once, and the main looper is kept turning until it completes, so
        // the await afterwards returns without blocking.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        until("repository") { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Reads the repository's current stored list rather than the view model's filtered view.
     */
    private fun stored() = io { vm.repository.waypoints.first() }
    private fun storedTours() = io { vm.repository.tours.first() }
    private fun names(tour: String = "Standard") =
        vm.waypoints.value.filter { it.tourName == tour }.map { it.name }

    /**
     * Drains Robolectric's queue of started intents and returns their class names, so each call
     * sees only services started since the last call.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()

    /**
     * Writes the waypoints directly and waits until the view model shows exactly this list in this
     * order.
     */
    private fun seed(vararg wps: Waypoint) {
        io { vm.repository.saveAll(wps.toList()) }
        until("waypoints seeded") { vm.waypoints.value == wps.toList() }
    }

    /**
     * The loop checks for an empty view model and a tour list of only "Standard", and it clears
     * the stores again on every round that still sees old data.
     */
    @Before
    fun setUp() {
        vm = WaypointViewModel(app)
        // The DataStore lives as long as the process, so clear what an earlier test stored, again
        // while an earlier test's view model still finishes a write.
        val clear = suspend {
            vm.repository.saveAll(emptyList())
            vm.repository.saveTours(emptyList())
        }
        io(clear)
        until("empty start") {
            (vm.waypoints.value.isEmpty() && vm.tourList.value == listOf("Standard")).also { empty ->
                if (!empty) io(clear)
            }
        }
    }

    @After
    fun tearDown() {
        TrackRecordingManager.clearTrack()
    }

    /**
     * Covers the refusals (blank or duplicate names, deleting "Standard", an unknown selection)
     * alongside the successful changes and their stored order.
     */
    @Test
    fun toursAddRenameDeleteMoveSelect() {
        // A blank name and the existing "Standard" are refused. " Berg " is trimmed and becomes
        // the selection.
        assertFalse(vm.addTour("   "))
        assertFalse(vm.addTour("Standard"))
        assertTrue(vm.addTour(" Berg "))
        assertEquals("Berg", vm.selectedTour.value)
        assertTrue(vm.addTour("Tal"))
        until("tours stored") { storedTours() == listOf("Standard", "Berg", "Tal") }

        assertFalse(vm.renameTour("Berg", " "))
        assertFalse(vm.renameTour("Berg", "Tal"))
        vm.selectTour("Berg")
        assertTrue(vm.renameTour("Berg", "Gipfel"))
        until("renamed") { storedTours() == listOf("Standard", "Gipfel", "Tal") }
        assertEquals("Gipfel", vm.selectedTour.value)
        assertEquals(listOf("Standard", "Gipfel", "Tal"), vm.tourList.value)

        // moveTour removes the entry at index 0 and inserts it at index 2: ["Standard", "Gipfel",
        // "Tal"] becomes ["Gipfel", "Tal", "Standard"]. The view model list changes at once and
        // the store follows later.
        vm.moveTour(0, 2)
        assertEquals(listOf("Gipfel", "Tal", "Standard"), vm.tourList.value)
        until("order stored") { storedTours() == listOf("Gipfel", "Tal", "Standard") }

        assertFalse(vm.deleteTour("Standard"))
        // Deleting the selected tour moves the selection to "Tal", which is the first tour left in
        // ["Tal", "Standard"].
        assertTrue(vm.deleteTour("Gipfel"))
        assertEquals("Tal", vm.selectedTour.value)
        until("deleted") { storedTours() == listOf("Tal", "Standard") && vm.tourList.value == listOf("Tal", "Standard") }

        // A deleted name can be added again and stays after the repository answers.
        assertTrue(vm.addTour("Gipfel"))
        until("re-added") { storedTours().contains("Gipfel") }
        settle()
        // settle() gives a late repository answer time to arrive, so the list is checked after any
        // such answer.
        assertEquals(listOf("Tal", "Standard", "Gipfel"), vm.tourList.value)

        // An unknown name leaves the selection on "Tal".
        vm.selectTour("Unbekannt")
        assertEquals("Tal", vm.selectedTour.value)
    }

    /**
     * The seeded waypoints include one in "Nord", so the list helpers, which look only at
     * "Standard", can be checked apart from the stored order of all tours.
     */
    @Test
    fun waypointUpsertMoveDelete() {
        vm.upsert(Waypoint(id = "a", name = "A", tourName = ""))
        until("a") { stored().size == 1 }
        listOf("x" to "Nord", "b" to "Standard", "c" to "Standard", "d" to "Standard").forEach { (id, tour) ->
            vm.upsert(Waypoint(id = id, name = id.uppercase(), tourName = tour))
            until(id) { vm.waypoints.value.any { it.id == id } }
        }
        // A blank tour becomes "Standard"; a waypoint's tour shows in the tour list.
        assertEquals("Standard", stored().first().tourName)
        // The waypoint in "Nord" adds "Nord" to the tour list after "Standard".
        until("tour listed") { vm.tourList.value == listOf("Standard", "Nord") }
        assertEquals(listOf("A", "B", "C", "D"), names())

        // Each move removes the item at the first index and inserts it at the second: (0,1) gives
        // B A C D, (1,3) gives B C D A, and (3,0) brings A back to the front.
        vm.moveWaypoint(0, 1)
        assertEquals(listOf("B", "A", "C", "D"), names())
        vm.moveWaypoint(1, 3)
        assertEquals(listOf("B", "C", "D", "A"), names())
        vm.moveWaypoint(3, 0)
        assertEquals(listOf("A", "B", "C", "D"), names())
        // Index 9 is out of range for four items, so the order stays unchanged.
        vm.moveWaypoint(0, 9)
        assertEquals(listOf("A", "B", "C", "D"), names())
        // In storage the "Nord" waypoint x sits before the "Standard" ones, which are in A, B, C,
        // D order.
        until("order stored") { stored().map { it.id } == listOf("x", "a", "b", "c", "d") }

        vm.delete("c")
        until("deleted") { stored().map { it.id } == listOf("x", "a", "b", "d") }
        until("shown") { names() == listOf("A", "B", "D") }
    }

    /**
     * The playlist holds only waypoints of the selected tour that have a sound. Pausing hands over
     * to tour music, and a track's end clears the playing flag.
     */
    @Test
    fun manualPlaylistWithMusicHooks() {
        val uris = listOf("file:///music/one.mp3", "file:///music/two.mp3", "file:///music/three.mp3")
        uris.forEach {
            // Each shadow track lasts 1000 ms, which is what lets the two-second idle below reach
            // the end of playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(it)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        seed(
            Waypoint(id = "1", name = "Eins", soundUri = uris[0]),
            Waypoint(id = "n", name = "Ohne Ton"),
            Waypoint(id = "2", name = "", soundUri = uris[1]),
            Waypoint(id = "3", name = "Drei", soundUri = uris[2], tourName = "Andere"),
        )
        // "n" has no sound and "3" belongs to "Andere", so only "1" and "2" are in the playlist.
        assertEquals(listOf("1", "2"), vm.manualPlaylist().map { it.id })
        // Music of the tour, started once waypoint audio ends
        val music = TourAudioSettings(
            enabled = true, autoStartAfterWaypoint = true,
            localPlaylist = listOf(PlaylistItem("file:///music/atmo.mp3", "Atmo")),
        )
        vm.saveMusicSettings(music)
        until("music settings") { vm.musicManager.currentSettings == music }
        until("audio library") {
            vm.audioLibrary.value.map { it.displayName }.containsAll(listOf("Atmo", "one.mp3", "two.mp3", "three.mp3"))
        }
        // Drains the intents started so far, so the next checks see only services started by
        // playback.
        startedServices()

        vm.manualPlayPause()
        assertTrue(vm.manualPlaying.value)
        assertEquals(0, vm.manualIndex.value)
        assertEquals("Eins", vm.manualCurrentName.value)
        // While waypoint audio plays, the music service is not started.
        assertFalse(AtmoPlaybackService::class.java.name in startedServices())
        vm.manualNext()
        assertEquals(1, vm.manualIndex.value)
        // The second entry has a blank name and is shown as "Wegpunkt 2".
        assertEquals("Wegpunkt 2", vm.manualCurrentName.value)
        vm.manualNext()
        // Next from the last entry wraps to 0, and previous from 0 wraps to the last entry, 1.
        assertEquals(0, vm.manualIndex.value)
        vm.manualPrevious()
        assertEquals(1, vm.manualIndex.value)
        vm.manualPlayPause()
        assertFalse(vm.manualPlaying.value)
        // With autoStartAfterWaypoint set, pausing the waypoint audio starts AtmoPlaybackService.
        assertTrue(AtmoPlaybackService::class.java.name in startedServices())
        vm.manualPlayPause()
        assertTrue(vm.manualPlaying.value)
        // The track ends after its second: the completion clears the playing flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(vm.manualPlaying.value)

        vm.manualPlayAt(0)
        assertTrue(vm.manualPlaying.value)
        // Stop clears playing and sets the index back to 0.
        vm.manualStop()
        assertFalse(vm.manualPlaying.value)
        assertEquals(0, vm.manualIndex.value)
    }

    /**
     * The mode applies only to the selected tour: "b" in "Nord" keeps the default EVERY_ENTRY and
     * its count of 2.
     */
    @Test
    fun applyTourPlaybackModeAndResetCounts() {
        seed(
            Waypoint(id = "a", playCount = 4),
            Waypoint(id = "b", playCount = 2, tourName = "Nord"),
        )
        vm.applyTourPlaybackMode(PlaybackMode.LIMITED_COUNT, 2, resetCounts = false)
        until("mode stored") { stored().first().playbackMode == PlaybackMode.LIMITED_COUNT }
        until("mode shown") { vm.waypoints.value.first { it.id == "a" }.playbackMode == PlaybackMode.LIMITED_COUNT }
        val a = vm.waypoints.value.first { it.id == "a" }
        // With resetCounts false, the play count of 4 is kept while mode and maximum change.
        assertEquals(listOf(PlaybackMode.LIMITED_COUNT, 2, 4), listOf(a.playbackMode, a.maxPlayCount, a.playCount))
        assertEquals(PlaybackMode.EVERY_ENTRY, stored()[1].playbackMode)
        val limited = TourPlaybackDefaults("Standard", PlaybackMode.LIMITED_COUNT, 2)
        // The choice is also stored as the tour defaults for "Standard" and shown through
        // tourDefaults.
        until("defaults") { vm.tourDefaults.value == limited }
        assertEquals(limited, io { vm.repository.getTourDefaults("Standard") })

        vm.resetTourPlayCounts()
        until("counts reset") { stored().first().playCount == 0 }
        assertEquals(2, stored()[1].playCount)
        until("shown") { vm.waypoints.value.first { it.id == "a" }.playCount == 0 }

        // Even with resetCounts true, ONCE stores no maximum: the 5 passed in ends as null.
        vm.applyTourPlaybackMode(PlaybackMode.ONCE, 5, resetCounts = true)
        until("once stored") { stored().first().playbackMode == PlaybackMode.ONCE }
        assertNull(stored().first().maxPlayCount)
    }

    @Test
    fun importDraftAsWaypoints() {
        val pts = listOf(GpsTrackPoint(47.0, 11.0), GpsTrackPoint(47.1, 11.1), GpsTrackPoint(47.2, 11.2))
        // Marked indexes [2, 0, 9] import index 0 and index 2 in point order, as "Runde #1" at
        // 47.0 and "Runde #2" at 47.2. Index 9 is past the three points and is skipped, so the
        // count is 2.
        val draft = TrackDraft(name = "Runde", points = pts, markedIndexes = listOf(2, 0, 9))
        // While TrackRecordingManager reports recording, import returns 0 and sets an error
        // message.
        TrackRecordingManager.setRecording(true)
        assertEquals(0, vm.importDraftAsWaypoints(draft, "Neu"))
        assertEquals("Während der Aufzeichnung kann nicht importiert werden.", vm.errorMessage.value)
        TrackRecordingManager.setRecording(false)

        assertEquals(2, vm.importDraftAsWaypoints(draft, "Neu"))
        // The target tour "Neu" is created by the import and appears in the tour list.
        until("stored") { stored().size == 2 && "Neu" in vm.tourList.value }
        assertEquals(listOf("Runde #1" to 47.0, "Runde #2" to 47.2), stored().map { it.name to it.latitude })
        assertTrue(stored().all { it.tourName == "Neu" })

        // Without marks every point is imported; a blank tour means "Standard".
        assertEquals(3, vm.importDraftAsWaypoints(draft.copy(markedIndexes = emptyList()), " "))
        // The three new points land in "Standard" because of the blank tour name; no earlier
        // waypoint was in "Standard".
        until("all points") { stored().count { it.tourName == "Standard" } == 3 }
    }

    /**
     * The recording starts in "Nord", and the track is saved under "Nord" even though it is
     * stopped by selecting "Standard".
     */
    @Test
    fun stopTrackRecordingSavesUnderRecordedTour() {
        assertTrue(vm.addTour("Nord"))
        vm.startTrackRecording()
        assertTrue(vm.isRecording.value)
        vm.addTrackPoint(47.0, 11.0)
        vm.addTrackPoint(47.1, 11.1)
        // Switching tours ends the recording, which belongs to the tour it was started in.
        vm.selectTour("Standard")
        assertFalse(vm.isRecording.value)
        until("draft saved") { vm.lastSavedDraftId.value != null }
        val tracks = io { vm.repository.gpsTracks.first() }
        assertEquals(listOf(47.0 to 11.0, 47.1 to 11.1), tracks["Nord"]?.map { it.latitude to it.longitude })
        assertNull(tracks["Standard"])
        until("draft shown") { vm.trackDrafts.value.any { it.id == vm.lastSavedDraftId.value } }
        val draft = vm.trackDrafts.value.first { it.id == vm.lastSavedDraftId.value }
        assertEquals("Nord", draft.sourceTourName)
        // The draft name starts with the source tour and " · ", and the draft keeps the two
        // recorded points.
        assertTrue(draft.name.startsWith("Nord · "))
        assertEquals(2, draft.pointCount)
    }

    /**
     * Covers three outcomes in order: no permission, permission with both providers off, and a
     * live GPS fix.
     */
    @Test
    fun fetchCurrentLocation() {
        // Permission missing
        vm.fetchCurrentLocation()
        // Without the permission the call ends loading with an error and sets no location.
        until("permission error") { !vm.locationLoading.value }
        assertTrue(vm.errorMessage.value!!.startsWith("Standortberechtigung fehlt"))
        assertNull(vm.currentLocation.value)

        // No fix: providers off and nothing cached
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS and network both off and nothing cached, the error reports GPS as off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        vm.clearError()
        vm.fetchCurrentLocation()
        until("no fix") { vm.errorMessage.value != null && !vm.locationLoading.value }
        assertTrue(vm.errorMessage.value!!.startsWith("GPS ist deaktiviert"))

        // Success
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        vm.clearError()
        vm.fetchCurrentLocation()
        // The fix is simulated after the call, so the view model must still be waiting for updates
        // when it arrives.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5; longitude = 11.5; accuracy = 5f; time = System.currentTimeMillis()
        })
        until("fix") { vm.currentLocation.value != null }
        // The location is the (latitude, longitude) pair of the fix, and a success leaves no
        // error.
        assertEquals(47.5 to 11.5, vm.currentLocation.value)
        assertNull(vm.errorMessage.value)
    }
}
