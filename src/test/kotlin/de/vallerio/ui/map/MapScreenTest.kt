/*
 * Runs MainActivity's map screen under Robolectric and inspects the osmdroid MapView found in the
 * window's view tree. Touches go to the MapView as raw MotionEvents while the main looper is
 * advanced by hand, so tap and long-press timing can be controlled. The tests check waypoint
 * markers and radius circles for the selected tour, the persisted tile provider, place search
 * against a local PlaceSearchServer, and track recording through a TrackRecordingService built
 * from the intent the activity started. All results are read back from map overlays, the view
 * model and the repository.
 */
package de.vallerio.ui.map

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.vallerio.MainActivity
import de.vallerio.ui.CleanStoresRule
import de.vallerio.data.MapProvider
import de.vallerio.data.MapProviderStore
import de.vallerio.data.Waypoint
import de.vallerio.data.dataStore
import de.vallerio.data.mapProviderDataStore
import de.vallerio.data.versionNoticeDataStore
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.ServiceTestSupport
import de.vallerio.service.TrackRecordingManager
import de.vallerio.service.TrackRecordingService
import de.vallerio.util.NominatimClient
import de.vallerio.viewmodel.WaypointViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import placesearch.PlaceSearchServer

/** Map screen jobs from MainActivity: waypoints, map provider, place search, track recording. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The teardown also clears the recorded track in TrackRecordingManager, so a track left by one
     * test cannot show in the next.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        CleanStoresRule({ listOf(it.dataStore, it.mapProviderDataStore, it.versionNoticeDataStore) }, tearDown = { TrackRecordingManager.clearTrack() })
    ).around(compose)

    private fun ctx(): Context = ApplicationProvider.getApplicationContext()

    private val vm get() = ViewModelProvider(compose.activity)[WaypointViewModel::class.java]
    private fun text(s: String) = compose.onNodeWithText(s)
    private fun click(s: String) = text(s).performClick()
    private fun waitFor(s: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun openMap() = compose.onNodeWithContentDescription("Karte").performClick()

    /**
     * Depth-first search from the decor view: the first MapView among the descendants is returned,
     * or null if there is none.
     */
    private fun mapView(v: View = compose.runOnIdle { compose.activity.window.decorView }): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }
    private fun overlays() = compose.runOnIdle { mapView()!!.overlays.toList() }
    /**
     * Waypoint markers carry their name as title. The search pin has no title, so it is left out
     * here and picked out by title == null below.
     */
    private fun waypointMarkers() = overlays().filterIsInstance<Marker>().filter { it.title != null }

    /**
     * Converts the geo point to screen pixels, then sends DOWN, idles the main looper for holdMs
     * and sends UP at the same spot. An 800 ms hold acts as a long press, while 50 ms acts as a
     * tap.
     */
    private fun touch(geo: GeoPoint, holdMs: Long) {
        val mv = mapView()!!
        val p = compose.runOnIdle { mv.projection.toPixels(geo, null) }
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))   // past the double-tap wait
        compose.waitForIdle()
    }

    /** A tap on the marker titled [name]; the map draws first so the marker knows where it shows. */
    private fun tapMarker(name: String) {
        val mv = mapView()!!
        compose.runOnIdle { mv.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(mv.width, mv.height, android.graphics.Bitmap.Config.ARGB_8888))) }
        touch(waypointMarkers().single { it.title == name }.position, 50)
    }

    /**
     * Only the selected tour "Standard" is drawn. "Anderswo" in "Harz" gets no marker, which is
     * why two titled markers and two polygons are expected.
     */
    @Test
    fun tourWaypointsLongPressAddsMarkerActionsEditPlayAndDelete() {
        val sound = "content://media/brunnen.mp3"
        // Registers a 60-second media info for the sound URI, so the shadow player can play it and
        // playback does not end during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx(), Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        vm.upsert(Waypoint(id = "a", name = "Brunnen", latitude = 51.0, longitude = 10.0, radiusMeters = 40f, soundUri = sound))
        vm.upsert(Waypoint(id = "b", name = "Turm", latitude = 51.02, longitude = 10.03))
        vm.upsert(Waypoint(id = "c", name = "Anderswo", latitude = 51.001, longitude = 10.001, tourName = "Harz"))
        compose.waitUntil { vm.waypoints.value.size == 3 }
        openMap()
        assertEquals(listOf("Brunnen", "Turm"), waypointMarkers().map { it.title })
        assertEquals(2, overlays().count { it is Polygon })
        // the radius circle lies 40 m around the waypoint
        val circle = overlays().filterIsInstance<Polygon>().first().actualPoints
        // The first polygon point should lie 40 m from the centre, within 0.5 m.
        assertEquals(40.0, GeoPoint(51.0, 10.0).distanceToAsDouble(circle[0]), 0.5)

        // long press: the waypoint dialog opens at that point, saving adds the waypoint
        val at = GeoPoint(50.98, 10.03)
        // The 800 ms hold counts as a long press, which opens the new-waypoint dialog at the
        // touched point.
        touch(at, 800)
        waitFor("Neuer Wegpunkt")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Brücke")
        click("Speichern")
        compose.waitUntil { vm.waypoints.value.any { it.name == "Brücke" } }
        val added = vm.waypoints.value.single { it.name == "Brücke" }
        assertEquals(at.latitude, added.latitude, 2e-4)   // within a pixel
        // New waypoints land in the selected tour, which is "Standard" here.
        assertEquals("Standard", added.tourName)
        compose.waitUntil { waypointMarkers().size == 3 }

        // marker actions: play, pause shows play again, then edit
        tapMarker("Brunnen")
        // Playing swaps the button to "■" and stopping swaps it back to "▶", which shows the
        // toggle follows playback state.
        click("▶")
        text("■").assertExists()
        click("■")
        text("▶").assertExists()
        click("Bearbeiten")
        compose.onNode(hasSetTextAction() and hasText("Brunnen")).performTextReplacement("Alter Brunnen")
        click("Speichern")
        compose.waitUntil { vm.waypoints.value.any { it.name == "Alter Brunnen" } }

        // delete with confirmation
        tapMarker("Turm")
        click("Löschen")
        text("Wegpunkt „Turm“ wirklich löschen?").assertExists()
        click("Löschen")
        compose.waitUntil { vm.waypoints.value.none { it.id == "b" } }
        compose.waitUntil { waypointMarkers().map { it.title }.toSet() == setOf("Alter Brunnen", "Brücke") }
        // The two remaining waypoints each still have one radius circle.
        assertEquals(2, overlays().count { it is Polygon })
    }

    /**
     * The provider is checked in three places: the live tile source, the selected chip after
     * leaving and reopening the map, and MapProviderStore.
     */
    @Test
    fun mapProviderChoiceChangesTilesAndIsKept() {
        openMap()
        assertEquals(MapProvider.OSM.toTileSource().name(), mapView()!!.tileProvider.tileSource.name())
        click("Karte")
        click("OpenTopoMap")
        compose.waitUntil { mapView()!!.tileProvider.tileSource.name() == MapProvider.TOPO.toTileSource().name() }

        // Leaving and reopening the map rebuilds the MapView, so TOPO showing again must come from
        // the stored choice.
        click("←")
        openMap()
        compose.waitUntil { mapView()!!.tileProvider.tileSource.name() == MapProvider.TOPO.toTileSource().name() }
        click("Karte")
        compose.onNode(hasText("OpenTopoMap") and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).assertExists()
        assertEquals(MapProvider.TOPO, runBlocking { MapProviderStore(ctx()).currentProvider() })
    }

    @Test
    fun placeSearchListsMatchesMovesTheMapAndSaysWhenNothingMatches() {
        // NominatimClient.baseUrl is global, so the old value is saved and put back in finally,
        // and the local server is stopped even when an assertion fails.
        val server = PlaceSearchServer().apply { start() }
        val before = NominatimClient.baseUrl
        NominatimClient.baseUrl = "http://127.0.0.1:${server.port}/search"
        try {
            openMap()
            click("Suche")
            compose.onNode(hasSetTextAction()).performTextReplacement("dresden")
            click("Suchen")
            waitFor("Dresden, Sachsen, Deutschland")
            click("Frauenkirche, Neumarkt, Dresden, Sachsen, Deutschland")
            // Each poll advances the main looper by 100 ms so that the map's move toward the
            // picked result can finish. The centre must then be within 1e-4 degrees of the
            // expected point.
            compose.waitUntil(5_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                mapView()!!.mapCenter.let { Math.abs(it.latitude - 51.0518604) < 1e-4 && Math.abs(it.longitude - 13.7415119) < 1e-4 }
            }
            // The search pin is the one marker without a title.
            val pin = overlays().filterIsInstance<Marker>().single { it.title == null }
            assertEquals(51.0518604, pin.position.latitude, 1e-6)

            click("Suche")
            compose.onNode(hasSetTextAction()).performTextReplacement("Atlantis")
            click("Suchen")
            // A query with no results shows "Keine Treffer" instead of a list.
            waitFor("Keine Treffer")
        } finally {
            NominatimClient.baseUrl = before
            server.stop()
        }
    }

    /**
     * Recording starts from the UI, the service is built by hand from the intent the activity
     * started, and fixes are fed through ServiceTestSupport. Stopping saves both a draft and the
     * stored track, and clearing removes the track but keeps the draft.
     */
    @Test
    fun recordingDrawsTrackStopSavesTrackAndDraftClearEmptiesIt() {
        ServiceTestSupport.grantLocation()
        openMap()
        click("Start")
        waitFor("Aufnahme läuft")
        // Robolectric does not run started services by itself, so the service is created from the
        // captured intent and given start id 1.
        val service = Robolectric.buildService(TrackRecordingService::class.java, shadowOf(compose.activity.application).nextStartedService)
            .create().startCommand(0, 1)
        // Three fixes 0.0001° of latitude apart at one longitude give two steps of about 11.1 m
        // each (0.0001 × about 111 km), which is the 22 m in the expected status text.
        ServiceTestSupport.simulate(51.8, 10.6, 10)
        ServiceTestSupport.simulate(51.8001, 10.6, 20)
        ServiceTestSupport.simulate(51.8002, 10.6, 30)
        waitFor("3 Punkte · 22 m")
        // The last polyline is the live track, holding the three fixes.
        assertEquals(3, overlays().filterIsInstance<Polyline>().last().actualPoints.size)

        compose.onNodeWithText("Aufnahme beenden", useUnmergedTree = true).performClick()
        waitFor("Track gespeichert")
        val repo = WaypointRepository(compose.activity.application)
        compose.waitUntil(5_000) { vm.trackDrafts.value.singleOrNull()?.points?.size == 3 }
        assertEquals(3, runBlocking { repo.gpsTracks.first()["Standard"]?.size })
        // After saving, two polylines are on the map.
        assertEquals(2, overlays().count { it is Polyline })

        // Clearing empties the view model's current track and the stored track for "Standard", and
        // then the map must have no polyline left.
        click("Track löschen")
        compose.waitUntil { vm.currentTrack.value.isEmpty() }
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()   // lets the clearing coroutine on the main thread go on
            runBlocking { repo.gpsTracks.first()["Standard"].isNullOrEmpty() }
        }
        assertTrue(overlays().none { it is Polyline })
        text("Track gespeichert").assertDoesNotExist()
        // The saved draft survives the clear.
        assertEquals(1, vm.trackDrafts.value.size)
        // the service takes its stop last, so its own save of the track cannot land after the clear
        service.withIntent(shadowOf(compose.activity.application).nextStartedService).startCommand(0, 2)
        // After the stop intent the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
