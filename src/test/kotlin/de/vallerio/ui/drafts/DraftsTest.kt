/*
 * Exercises the track draft editor in MainActivity. A draft is recorded through the view model,
 * then edited with real touch events on the osmdroid MapView and with Compose clicks, and its
 * marked points are imported as waypoints. Drafts live in a store that outlives a test, so every
 * draft is deleted before a test, and the recorded track, the waypoints and the tours are reset
 * after it. A point is selected by long-pressing its projected pixel, and the panel's "point i of
 * n" text confirms each selection before the next action. UI text comes from resources, so the
 * checks follow the app's strings.
 */
package de.vallerio.ui.drafts

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import de.vallerio.MainActivity
import de.vallerio.R
import de.vallerio.data.TrackDraft
import de.vallerio.repository.WaypointRepository
import de.vallerio.service.TrackRecordingManager
import de.vallerio.ui.formatDistanceMeters
import de.vallerio.viewmodel.WaypointViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    /**
     * This is a plain Compose rule with no store cleaning, so this class does its own cleanup, and
     * the version notice may appear.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[WaypointViewModel::class.java]

    /**
     * A new repository on each access, on the activity's Application.
     */
    private val repo get() = WaypointRepository(rule.activity.application)

    /** The store outlives a test in this JVM: start every test without drafts, leave no tour behind. */
    @Before
    fun clearDrafts() = runBlocking { repo.trackDrafts.first().forEach { repo.deleteTrackDraft(it.id) } }

    @After
    fun cleanUp() = runBlocking {
        TrackRecordingManager.clearTrack()
        repo.saveAll(emptyList())
        // Only "Standard" is left, so a tour such as "Ausflug" created by an import cannot reach
        // the next test.
        repo.saveTours(listOf("Standard"))
    }

    /** Records a 4-point track (a ~70 m square) through the view model, returns its draft. */
    private fun recordDraft(): TrackDraft {
        // The ids before recording let the new draft be found by difference.
        val before = vm.trackDrafts.value.map { it.id }.toSet()
        rule.runOnIdle { vm.startTrackRecording() }
        // The corners are added in this order between start and stop, so in the draft they take
        // indexes 0 to 3.
        listOf(52.5 to 13.4, 52.5 to 13.403, 52.4985 to 13.403, 52.4985 to 13.4)
            .forEach { (lat, lon) -> vm.addTrackPoint(lat, lon) }
        rule.runOnIdle { vm.stopTrackRecording() }
        // The stop saves the draft; polling waits until an id not seen before appears.
        rule.waitUntil(20_000) { vm.trackDrafts.value.any { it.id !in before } }
        return vm.trackDrafts.value.first { it.id !in before }
    }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun openDraftsList() {
        val ok = text(R.string.version_notice_ok)
        // Nothing in this class marks the version notice as dismissed, so its dialog is closed if
        // it covers the screen.
        if (rule.onAllNodesWithText(ok).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText(ok).performClick()
        rule.onNodeWithContentDescription(text(R.string.menu_track_editor)).performClick()
        rule.onNodeWithText(text(R.string.draft_list_subtitle)).assertIsDisplayed()
    }

    private fun draft(id: String) = vm.trackDrafts.value.firstOrNull { it.id == id }

    /**
     * A depth-first search of the view tree for the first MapView, or null if there is none; the
     * default start reads the decor view on the main thread.
     */
    private fun mapView(v: View = rule.runOnIdle { rule.activity.window.decorView }): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /** A real long press on the map view: down, wait past the long-press timeout, up. */
    private fun longPress(geo: GeoPoint) {
        val mv = mapView()!!
        // The map's projection turns the point into screen pixels of the current view, so the
        // press lands on that point's marker.
        val px = mv.projection.toPixels(geo, null)
        pressAt(px.x.toFloat(), px.y.toFloat(), 700)
    }

    /** A real press on the map view held [holdMs] (past 500 ms a long press, else a tap confirmed after). */
    private fun pressAt(x: Float, y: Float, holdMs: Long) {
        val mv = mapView()!!
        // Both events share the down time t, so the view treats them as one gesture; idling in
        // between lets the long-press timeout fire.
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // The 400 ms of looper time after the up is what lets a short press count as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        rule.waitForIdle()
    }

    private fun selectPoint(d: TrackDraft, idx: Int) {
        longPress(GeoPoint(d.points[idx].latitude, d.points[idx].longitude))
        // The panel numbers points from 1, so index 0 shows as point 1 of pointCount.
        rule.onNodeWithText(text(R.string.draft_point_selected, idx + 1, d.pointCount)).assertIsDisplayed()
    }

    /** The top bar's icon-only actions, in order: search, rename, delete. */
    private fun iconAction(i: Int) = rule.onAllNodes(SemanticsMatcher("icon-only button") {
        // The matcher takes every button with neither content description nor text, so it relies
        // on these three actions being the only such buttons on screen.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
            it.config.getOrNull(SemanticsProperties.Text) == null
    })[i]

    @Test
    fun editDraftAndImportMarkedPoints() {
        val rec = recordDraft()
        openDraftsList()
        // The list row shows 4 points and a distance from the same formatter, applied to the
        // recorded points.
        rule.onNodeWithText(text(R.string.draft_list_points_dist, 4, formatDistanceMeters(rec.points))).assertIsDisplayed()
        rule.onNodeWithText(rec.name).performClick()

        // mark two points through the point panel
        val mark = text(R.string.draft_point_mark)
        // Each mark needs its own selection, because the mark action applies to the selected
        // point.
        selectPoint(rec, 0); rule.onNodeWithText(mark).performClick()
        selectPoint(rec, 2); rule.onNodeWithText(mark).performClick()
        // Marks are stored as point indexes, here 0 and 2.
        rule.waitUntil(20_000) { draft(rec.id)?.markedIndexes == listOf(0, 2) }

        rule.onNodeWithContentDescription(text(R.string.draft_mark_all)).performClick()
        rule.waitUntil(20_000) { draft(rec.id)?.markedIndexes == listOf(0, 1, 2, 3) }

        // move point 1: select it, then long press far from every point
        selectPoint(draft(rec.id)!!, 1)
        // The target is read before the press, so the moved point's latitude can be compared to
        // within 1e-6.
        val target = mapView()!!.projection.fromPixels(40, 40) as GeoPoint
        pressAt(40f, 40f, 700)
        // With point 1 selected, the long press on empty map moves it there instead of selecting
        // another point.
        rule.waitUntil(20_000) { draft(rec.id)!!.points[1].let { Math.abs(it.latitude - target.latitude) < 1e-6 } }

        // delete point 3 (panel still shows point 2 of 4 selected: select 3 first)
        selectPoint(draft(rec.id)!!, 3)
        rule.onNodeWithText(text(R.string.draft_delete_point)).performClick()
        rule.waitUntil(20_000) { draft(rec.id)!!.pointCount == 3 }
        // Deleting point 3 also drops its mark, leaving 0, 1 and 2 on the three remaining points.
        assertEquals(listOf(0, 1, 2), draft(rec.id)!!.markedIndexes)
        // a tap beside the moved point's marker selects that point of the edited draft
        pressAt(86f, 40f, 50)
        rule.onNodeWithText(text(R.string.draft_point_selected, 2, 3)).assertIsDisplayed()

        // rename with notes
        iconAction(1).performClick()
        // The first text field takes the name and the second takes the notes.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Seerunde")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("am Ufer")
        rule.onNodeWithText(text(R.string.save)).performClick()
        rule.waitUntil(20_000) { draft(rec.id)!!.let { it.name == "Seerunde" && it.notes == "am Ufer" } }

        // import the three marked points into a new tour
        rule.onNodeWithText(text(R.string.draft_import_button) + " (3)", useUnmergedTree = true).performClick()
        // The import button's label ends with the marked count, 3, and the dialog's only text
        // field takes the new tour name.
        rule.onNode(hasSetTextAction()).performTextReplacement("Ausflug")
        rule.onNode(hasText(text(R.string.draft_import_confirm) + " (3)") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(20_000) { vm.waypoints.value.count { it.tourName == "Ausflug" } == 3 }
        val wps = vm.waypoints.value.filter { it.tourName == "Ausflug" }
        // Imported waypoints take the draft's name and a number from 1, in point order, and the
        // second carries the moved latitude.
        assertEquals(listOf("Seerunde #1", "Seerunde #2", "Seerunde #3"), wps.map { it.name })
        assertEquals(target.latitude, wps[1].latitude, 1e-6)
        assertTrue("Ausflug" in vm.tourList.value)
        rule.onNodeWithText("Seerunde").assertIsDisplayed()   // back in the list, renamed
        // a write queues behind the save from leaving the editor, which must not bring back an older copy
        runBlocking { repo.deleteTrackDraft("none") }
        // The draft must still hold the new name after the queued write, not an older copy.
        assertEquals("Seerunde", runBlocking { repo.trackDrafts.first() }.single { it.id == rec.id }.name)
    }

    @Test
    fun deletedDraftStaysDeleted() {
        val rec = recordDraft()
        openDraftsList()
        rule.onNodeWithText(rec.name).performClick()
        selectPoint(rec, 1); rule.onNodeWithText(text(R.string.draft_point_mark)).performClick()
        rule.waitUntil(20_000) { draft(rec.id)?.markedIndexes == listOf(1) }
        iconAction(2).performClick()
        rule.onNodeWithText(text(R.string.delete)).performClick()
        // The delete action asks for confirmation first, and the draft is gone only after "delete"
        // is clicked.
        rule.waitUntil(20_000) { draft(rec.id) == null }
        // a later draft write queues behind any save from leaving the editor
        val next = recordDraft()
        // Recording and saving a second draft does not bring the deleted one back.
        assertEquals(null, draft(rec.id))
        rule.onNodeWithText(next.name).assertIsDisplayed()
    }

    @Test
    fun importIsRefusedWhileRecording() {
        val rec = recordDraft()
        openDraftsList()
        rule.onNodeWithText(rec.name).performClick()
        rule.onNodeWithContentDescription(text(R.string.draft_mark_all)).performClick()
        rule.waitUntil(20_000) { draft(rec.id)?.markedCount == 4 }
        // Starting a recording while the editor is open locks it, and the lock notice appears.
        rule.runOnIdle { vm.startTrackRecording() }
        rule.onAllNodesWithText(text(R.string.draft_locked_while_recording))[0].assertIsDisplayed()
        rule.onNodeWithText(text(R.string.draft_import_button) + " (4)", useUnmergedTree = true).performClick()
        // The import button with all 4 points marked opens no dialog while recording.
        rule.onNodeWithText(text(R.string.draft_import_title)).assertDoesNotExist()
        // Even when called directly, the import reports 0 waypoints while a recording runs.
        assertEquals(0, rule.runOnIdle { vm.importDraftAsWaypoints(draft(rec.id)!!, "Ausflug") })
    }
}
