/*
 * Runs export and import from MainActivity's overflow menu and answers each system picker with a
 * content URI. A shadow ContentResolver maps that URI to a file in the cache directory. A round
 * trip writes the store's waypoints to the file, empties the store, reads the file back and
 * expects an equal list. The backup test also checks that the track and the per-tour music come
 * back, and that a tour whose name already exists is renamed on import. The last test feeds in a
 * file that is not a backup.
 */
package de.vallerio.ui.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.vallerio.MainActivity
import de.vallerio.ui.CleanStoresRule
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourMusicStore
import de.vallerio.data.Waypoint
import de.vallerio.data.dataStore
import de.vallerio.data.musicDataStore
import de.vallerio.data.versionNoticeDataStore
import de.vallerio.repository.WaypointRepository
import de.vallerio.viewmodel.WaypointViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JSON/GPX export and import and the ZIP backup, from MainActivity's menu through the system pickers. */
@RunWith(RobolectricTestRunner::class)
class ImportExportScreenTest {
    /**
     * Runs only inside the RuleChain, after CleanStoresRule has emptied the three stores.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanStoresRule({ listOf(it.dataStore, it.musicDataStore, it.versionNoticeDataStore) }))
        .around(compose)

    private fun ctx(): Context = ApplicationProvider.getApplicationContext()

    private val vm get() = ViewModelProvider(compose.activity)[WaypointViewModel::class.java]
    /**
     * A new repository on each access; it reads the same DataStores the view model observes.
     */
    private val repo get() = WaypointRepository(ctx())
    private fun click(s: String) = compose.onNodeWithText(s).performClick()
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Weitere Optionen").performClick()
        // Menu items are scrolled into view first, because the menu may be longer than the screen.
        compose.onNodeWithText(item).performScrollTo().performClick()
    }
    /**
     * Waits up to 20 s for a node whose text contains s.
     */
    private fun waitFor(s: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun file(name: String) = File(ctx().cacheDir, name)
    /** A document as the system pickers hand it: a content URI, here backed by a file. */
    private fun doc(name: String): Uri = Uri.parse("content://docs/$name").also {
        // Each request opens the file anew, so a later import reads what the export wrote; the
        // output stream truncates the file, so a second export replaces the contents instead of
        // appending.
        shadowOf(ctx().contentResolver).registerInputStreamSupplier(it) { file(name).inputStream() }
        shadowOf(ctx().contentResolver).registerOutputStreamSupplier(it) { file(name).outputStream() }
    }
    /** Answers the picker the screen just started with [uri]; returns the picker's intent. */
    private fun pick(uri: Uri): Intent {
        // Takes the intent queued by the screen's picker launch; this fails with a null pointer if
        // no picker was started.
        val started = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
        return started
    }

    private fun exportThenImportIntoEmptiedList(exportItem: String, importItem: String, fileName: String) {
        val waypoints = listOf(
            Waypoint(name = "Gipfel", latitude = 47.25, longitude = 11.5, radiusMeters = 30f, tourName = "Alpen"),
            Waypoint(name = "Hafen", latitude = 53.5, longitude = 8.1, isActive = false)
        )
        // On a fresh store "Alpen" comes in before the selected "Standard" tab (the tab row is rebuilt for it).
        runBlocking { repo.saveAll(waypoints) }
        compose.waitUntil(20_000) { vm.waypoints.value == waypoints }

        menu(exportItem)
        // The create-document picker is offered the file name as EXTRA_TITLE.
        assertEquals(fileName, pick(doc(fileName)).getStringExtra(Intent.EXTRA_TITLE))
        // The export counts as done once the file has content.
        compose.waitUntil(20_000) { file(fileName).length() > 0 }
        runBlocking { repo.saveAll(emptyList()) }
        // The view model must show the emptied list before importing, so the final equality can
        // only come from the import.
        compose.waitUntil(20_000) { vm.waypoints.value.isEmpty() }

        menu(importItem)
        pick(doc(fileName))
        // The imported list must equal the saved one, including the inactive "Hafen" and the
        // "Alpen" tour of "Gipfel".
        compose.waitUntil(20_000) { vm.waypoints.value == waypoints }
    }

    @Test
    fun jsonExportThenImportIntoEmptiedList() =
        exportThenImportIntoEmptiedList("Wegpunkte exportieren (JSON)", "Wegpunkte importieren (JSON)", "wegpunkte.json")

    @Test
    fun gpxExportThenImportIntoEmptiedList() =
        exportThenImportIntoEmptiedList("Wegpunkte exportieren (GPX)", "Wegpunkte importieren (GPX)", "wegpunkte.gpx")

    @Test
    fun backupOfAllSectionsImportsWithRenamedTour() {
        val gipfel = Waypoint(name = "Gipfel", latitude = 47.25, longitude = 11.5, tourName = "Alpen")
        val track = listOf(GpsTrackPoint(47.0, 11.0, 5L))
        val music = TourAudioSettings(enabled = true, shuffle = true)
        runBlocking {
            // Both tours are saved explicitly, so "Alpen" already exists when the backup is
            // imported again.
            repo.saveTours(listOf("Standard", "Alpen"))
            repo.saveAll(listOf(gipfel))
            repo.saveGpsTrack("Alpen", track)
            TourMusicStore(ctx()).save("Alpen", music)
        }
        compose.waitUntil(20_000) { vm.waypoints.value == listOf(gipfel) }
        // The four backup sections; each switch must be on by default, in the export dialog and in
        // the import preview alike.
        val sections = listOf("Touren und Wegpunkte", "Track-Entwürfe", "Medien und Begleitmusik", "Einstellungen")

        menu("Technisches Backup exportieren")
        sections.forEach { compose.onNodeWithText(it).assertIsOn() }
        click("Exportieren")
        pick(doc("backup.zip"))
        waitFor("Backup erfolgreich erstellt")

        // "Alpen" is still there, so the backup's "Alpen" comes back as "Alpen (Import)".
        menu("Technisches Backup importieren")
        pick(doc("backup.zip"))
        // The preview's "Erstellt: " line shows the backup was read before anything is imported.
        waitFor("Erstellt: ")
        sections.forEach { compose.onNodeWithText(it).assertIsOn() }
        click("Importieren")
        waitFor("Touren: 1 (davon 1 umbenannt)")
        assertNull(vm.backupPreview.value)
        // The renamed tour is appended after the existing ones.
        assertEquals(listOf("Standard", "Alpen", "Alpen (Import)"), vm.tourList.value)
        assertEquals(listOf("Alpen", "Alpen (Import)"), vm.waypoints.value.map { it.tourName })
        // The track and music settings move with the renamed tour instead of merging into the
        // existing "Alpen".
        assertEquals(track, runBlocking { repo.gpsTracks.first() }["Alpen (Import)"])
        assertEquals(music, runBlocking { TourMusicStore(ctx()).settingsFlow.first() }["Alpen (Import)"])
    }

    @Test
    fun fileThatIsNoBackupShowsTheError() {
        // A plain text file has no manifest.json, so it is refused with that message and no
        // preview is kept.
        file("notizen.txt").writeText("kein Backup")
        menu("Technisches Backup importieren")
        pick(doc("notizen.txt"))
        waitFor("Kein gültiges Backup: manifest.json fehlt.")
        assertNull(vm.backupPreview.value)
    }
}
