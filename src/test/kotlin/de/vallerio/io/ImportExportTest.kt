/*
 * Round-trips waypoints through JSON, GPX and a ZIP backup by way of content URIs that the shadow
 * ContentResolver maps onto cache files. The waypoint fixture fills most fields, so plain equality
 * checks a lossless round trip. The backup test writes two tours, a GPS track and tour music,
 * reads the manifest, then builds an import payload against existing data and checks tour
 * renaming, media extraction and a fresh media folder per import.
 */
package de.vallerio.io

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaybackMode
import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.Waypoint
import de.vallerio.io.BackupImportManager.ImportSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Writes text only when given one; uri() calls it without text so each stream supplier reopens
     * the same file.
     */
    private fun file(name: String, text: String? = null) =
        File(ctx.cacheDir, name).apply { text?.let { writeText(it) } }
    // Documents as the system pickers hand them: content URIs, here backed by files.
    private fun uri(name: String): Uri = Uri.parse("content://docs/$name").also {
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(it) { file(name).inputStream() }
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(it) { file(name).outputStream() }
    }
    /**
     * Expects a URI with a path, as the extracted media URIs checked below have.
     */
    private fun textOf(uriString: String) = File(Uri.parse(uriString).path!!).readText()

    /**
     * Covers limited and once modes, schedule, time window, an inactive waypoint and one without
     * tour, so both exporters must carry each field.
     */
    private val waypoints = listOf(
        Waypoint(name = "Gipfel", latitude = 47.25, longitude = 11.5, radiusMeters = 30f, soundName = "wind.mp3",
            tourName = "Alpen", playbackMode = PlaybackMode.LIMITED_COUNT, maxPlayCount = 2, playCount = 1,
            scheduleEnabled = true, scheduleStartMillis = 1000L, allowedStartMinutes = 480, allowedEndMinutes = 1200),
        Waypoint(name = "Hafen", latitude = 53.5, longitude = 8.1, isActive = false, playbackMode = PlaybackMode.ONCE)
    )

    @Test
    fun jsonExportThenImportGivesSameWaypoints() {
        // Exporters return an error message, so null means success.
        assertNull(ImportExportManager.exportJson(ctx, uri("wp.json"), waypoints))
        // Importers pair the waypoints with an error; equality with the fixture and a null error
        // show nothing was lost.
        assertEquals(waypoints to null, ImportExportManager.importJson(ctx, uri("wp.json")))
    }

    @Test
    fun gpxExportThenImportGivesSameWaypoints() {
        assertNull(ImportExportManager.exportGpx(ctx, uri("wp.gpx"), waypoints))
        assertEquals(waypoints to null, ImportExportManager.importGpx(ctx, uri("wp.gpx")))
    }

    @Test
    fun backupReadsBackWithRenamedTourAndItsOwnMedia() {
        // Two tours with a sound of the same name; the "/" in a tour name is sanitised in the ZIP.
        val alpen = Waypoint(name = "Gipfel", tourName = "Alpen", soundName = "Wind: Nord.mp3",
            soundUri = uri("a.mp3").also { file("a.mp3", "alpen") }.toString())
        val see = Waypoint(name = "Mole", tourName = "Nord/See", soundName = "Wind: Nord.mp3",
            soundUri = uri("s.mp3").also { file("s.mp3", "see") }.toString())
        val music = TourAudioSettings(enabled = true,
            localPlaylist = listOf(PlaylistItem(uri("m.mp3").also { file("m.mp3", "atmo") }.toString(), "Wind: Nord.mp3")))
        val track = listOf(GpsTrackPoint(47.0, 11.0, 5L))
        // Sounds and music all share one file name, so the backup must keep them apart;
        // mediaCopied of 3 counts each file.
        val result = BackupExportManager.writeBackup(ctx, uri("backup.zip"), BackupExportManager.BackupSelection(),
            BackupExportManager.BackupInput(waypoints = listOf(alpen, see), tours = listOf("Standard", "Alpen", "Nord/See"),
                gpsTracks = mapOf("Alpen" to track), musicSettings = mapOf("Alpen" to music), appVersionName = "1.0"))
        assertEquals(null to 3, result.errorMessage to result.mediaCopied)

        val manifest = BackupImportManager.readManifest(ctx, uri("backup.zip"))
        assertNull(manifest.errorMessage)
        // A default selection yields a manifest with all four sections available.
        assertEquals(BackupImportManager.SectionAvailability(true, true, true, true), manifest.sectionsAvailable)

        // The existing data already holds Alpen and its waypoint, forcing a tour name conflict on
        // import.
        fun import() = BackupImportManager.buildImportPayload(ctx, uri("backup.zip"), ImportSelection(),
            existingWaypoints = listOf(alpen), existingTours = listOf("Standard", "Alpen"),
            existingTourDefaults = emptyMap(), existingTracks = emptyMap(), existingMusic = emptyMap())
        val (payload, error) = import()
        assertNull(error)
        payload!!
        // The clashing tour is imported as "Alpen (Import)" right after Alpen, while Nord/See
        // keeps its name; the renamed tour becomes the new selection.
        assertEquals(listOf("Standard", "Alpen", "Alpen (Import)", "Nord/See"), payload.mergedTours)
        assertEquals("Alpen (Import)", payload.newTourSelection)
        // The first merged waypoint is the existing one; the two imported ones follow.
        val (_, newAlpen, newSee) = payload.mergedWaypoints
        // The imported copy gets a new id so it does not replace the existing Alpen waypoint.
        assertNotEquals(alpen.id, newAlpen.id)
        assertEquals("Alpen (Import)" to "Nord/See", newAlpen.tourName to newSee.tourName)
        // Each sound is extracted to its own file with its own content despite the shared name.
        assertEquals(listOf("alpen", "see"), listOf(newAlpen, newSee).map { textOf(it.soundUri) })
        // Music settings and GPS tracks follow the renamed tour, not the original name.
        assertEquals("atmo", textOf(payload.musicToWrite.getValue("Alpen (Import)").localPlaylist.single().uriString))
        assertEquals(mapOf("Alpen (Import)" to track), payload.tracksToWrite)

        // Each import extracts into its own imported_media/<timestamp>/ folder.
        Thread.sleep(5)
        // Index 1 is the imported Alpen waypoint; after the pause the second import gets a later
        // timestamp, hence another folder and sound URI.
        val again = import().first!!.mergedWaypoints[1]
        assertNotEquals(newAlpen.soundUri, again.soundUri)
    }
}
