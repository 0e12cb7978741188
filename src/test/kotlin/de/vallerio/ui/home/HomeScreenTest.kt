/*
 * Drives MainActivity's home screen through Compose test clicks and checks the results against the
 * activity's WaypointViewModel, which the UI shares. Each test taps through menus and dialogs by
 * their visible German labels, sometimes seeds data straight through the view model, and then
 * waits until the UI or the view model catches up. The tests cover tour creation, renaming,
 * reordering and deletion, the waypoint dialog filled from a simulated GPS fix, drag sorting, and
 * the keep-screen-on window flag. The stores named in the rule chain are handled by
 * CleanStoresRule around every test.
 */
package de.vallerio.ui.home

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import de.vallerio.MainActivity
import de.vallerio.ui.CleanStoresRule
import de.vallerio.data.Waypoint
import de.vallerio.data.dataStore
import de.vallerio.data.versionNoticeDataStore
import de.vallerio.data.wakeLockDataStore
import de.vallerio.viewmodel.WaypointViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home screen jobs from MainActivity: tours, waypoints, sort mode, keep-screen-on. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * This rule carries no annotation of its own; it only runs as the inner link of the chain
     * below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * CleanStoresRule is the outer link, so its setup runs before the activity launches and its
     * teardown runs after the activity is gone. Its store work therefore never overlaps a live
     * screen.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanStoresRule({ listOf(it.dataStore, it.wakeLockDataStore, it.versionNoticeDataStore) }))
        .around(compose)

    /**
     * The same provider key on the same activity returns the instance the composables use, so
     * state changed here shows in the UI and the reverse.
     */
    private val vm get() = ViewModelProvider(compose.activity)[WaypointViewModel::class.java]
    private fun text(s: String) = compose.onNodeWithText(s)
    private fun click(s: String) = text(s).performClick()
    /**
     * Opens the overflow menu first; the scroll brings items below the menu's visible part into
     * reach before the click.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Weitere Optionen").performClick()
        text(item).performScrollTo().performClick()
    }
    /**
     * Matches an editable node whose text includes the label, so a field is found by its label
     * even when it is empty.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Polls the semantics tree for up to 20 seconds, because DataStore and view model updates
     * arrive asynchronously.
     */
    private fun waitFor(s: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks each refusal before the success path: a blank name, then a name that is already used,
     * and only then a valid name.
     */
    @Test
    fun toursCreateRenameReorderDeleteAndRefusals() {
        menu("Neue Tour anlegen")
        click("Speichern")
        text("Bitte einen Namen eingeben").assertExists()
        // "Standard" already exists as a tour, so saving this name must be refused.
        field("Tourname").performTextReplacement("Standard")
        click("Speichern")
        text("Eine Tour mit diesem Namen gibt es schon").assertExists()
        // The surrounding spaces are trimmed, so the stored name is "Altstadt". It is appended
        // after "Standard" and becomes the selected tour.
        field("Tourname").performTextReplacement(" Altstadt ")
        click("Speichern")
        compose.waitForIdle()
        assertEquals(listOf("Standard", "Altstadt"), vm.tourList.value)
        assertEquals("Altstadt", vm.selectedTour.value)

        menu("Tour umbenennen")
        field("Tourname").performTextReplacement("Hafen")
        click("Speichern")
        compose.waitUntil(20_000) { vm.tourList.value == listOf("Standard", "Hafen") }
        assertEquals("Hafen", vm.selectedTour.value)

        menu("Touren sortieren")
        // Index 1 is the second tour's up arrow, so with ["Standard", "Hafen"] a click gives
        // ["Hafen", "Standard"].
        compose.onAllNodesWithContentDescription("Nach oben")[1].performClick()
        click("Fertig")
        assertEquals(listOf("Hafen", "Standard"), vm.tourList.value)

        // A waypoint in "Hafen" shows that deleting the tour moves its waypoints rather than
        // dropping them.
        vm.upsert(Waypoint(id = "m", name = "Mole", tourName = "Hafen"))
        waitFor("Mole")
        menu("Tour löschen")
        text("Tour „Hafen“ löschen? Ihre Wegpunkte kommen in die Tour „Standard“.").assertExists()
        click("Löschen")
        compose.waitForIdle()
        assertEquals(listOf("Standard"), vm.tourList.value)
        compose.waitUntil(20_000) { vm.waypoints.value.singleOrNull()?.tourName == "Standard" }

        // "Standard" is selected now and cannot be deleted
        compose.onNodeWithContentDescription("Weitere Optionen").performClick()
        text("Tour löschen").assertIsNotEnabled()
    }

    /**
     * The dialog is opened from the current-location action, so the test needs the location
     * permission and a fix on the view model application's LocationManager.
     */
    @Test
    fun waypointAddAtLocationEditKeepsInactiveAndDelete() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The view model may hold the first test's application (the factory is a process singleton): feed its manager.
        val lm = vm.getApplication<Application>().getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5; longitude = 8.25; accuracy = 5f; time = System.currentTimeMillis()
            // The realtime stamp makes the simulated fix count as current.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        text("Noch keine Wegpunkte in dieser Tour").assertExists()
        compose.onNodeWithContentDescription("Wegpunkt am aktuellen Standort anlegen").performClick()
        waitFor("Neuer Wegpunkt")
        // The dialog writes latitude with seven decimals, so 47.5 shows as "47.5000000".
        field("Lat").assertExists().assert(hasText("47.5000000"))
        field("Name").performTextReplacement("Brunnen")
        click("Speichern")
        waitFor("Brunnen")
        val added = vm.waypoints.value.single()
        assertEquals(8.25, added.longitude, 1e-9)
        text("Bei jedem Betreten").assertExists()

        // Deactivated outside the UI, so that the edit below can show that saving through the
        // dialog keeps isActive false.
        vm.upsert(added.copy(isActive = false))
        compose.waitUntil(20_000) { !vm.waypoints.value.single().isActive }
        compose.onNodeWithContentDescription("Wegpunkt bearbeiten").performClick()
        field("Name").performTextReplacement("Alter Brunnen")
        click("Speichern")
        waitFor("Alter Brunnen")
        assertFalse(vm.waypoints.value.single().isActive)

        compose.onNodeWithContentDescription("Wegpunkt löschen").performClick()
        text("Wegpunkt „Alter Brunnen“ wirklich löschen?").assertExists()
        click("Löschen")
        waitFor("Noch keine Wegpunkte in dieser Tour")
    }

    @Test
    fun sortModeDragsAWaypointDown() {
        vm.upsert(Waypoint(id = "a", name = "Erster"))
        vm.upsert(Waypoint(id = "b", name = "Zweiter"))
        waitFor("Zweiter")
        menu("Wegpunkte sortieren")
        text("Sortiermodus: Wegpunkte zum Verschieben ziehen").assertExists()
        // Ten moves of 30 px drag the first handle 300 px down, past the second row. Done waits
        // for the stored order to become ["b", "a"].
        compose.onAllNodesWithContentDescription("Zum Verschieben ziehen").onFirst().performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, 30f)) }
            up()
        }
        compose.waitUntil(20_000) { vm.waypoints.value.map { it.id } == listOf("b", "a") }
        click("Fertig")
        compose.onAllNodesWithContentDescription("Wegpunkt bearbeiten").assertCountEquals(2)
    }

    @Test
    fun keepScreenOnWhileTourIsActive() {
        // Reads only the keep-screen-on bit: 0 when it is cleared, nonzero when it is set.
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        menu("Wach-Modus bei laufender Aufnahme/Wiedergabe")
        click("Nur bei aktiver Tour/GPS")
        // The "Hinweis zum Akku" text appearing shows that the choice was taken. With no service
        // running the flag must still be clear.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Hinweis zum Akku")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, flags())
        // In this mode the flag follows the service-running state: it is set while true and
        // cleared again on false.
        vm.setServiceRunning(true)
        compose.waitUntil(20_000) { flags() != 0 }
        vm.setServiceRunning(false)
        compose.waitUntil(20_000) { flags() == 0 }
    }
}
