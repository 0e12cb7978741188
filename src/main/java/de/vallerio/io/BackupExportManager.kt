/*
 * Writes the selected parts of the app's data into a ZIP archive at a content URI and reports the
 * outcome as a BackupResult instead of throwing. writeBackup opens the target stream and always
 * writes manifest.json first. It then writes one JSON entry per enabled section through
 * writeJsonEntry and streams media files into the same archive through copyMediaToZip. It always
 * ends with media_manifest.json, which lists the copied and the failed media. All entries go
 * through one ZipOutputStream in sequence, so each entry must be closed before the next one
 * starts.
 */
package de.vallerio.io

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.Waypoint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object BackupExportManager {
    /**
     * Chooses which sections go into the archive; every flag defaults to true and is also recorded
     * under "sections" in manifest.json.
     */
    data class BackupSelection(
        val toursAndWaypoints: Boolean = true,
        val trackDrafts: Boolean = true,
        val mediaAndAtmo: Boolean = true,
        val settings: Boolean = true
    )

    /**
     * Snapshot of app data to export; gpsTracks and musicSettings are keyed by tour, and the
     * version fields only end up in manifest.json.
     */
    data class BackupInput(
        val waypoints: List<Waypoint> = emptyList(),
        val tours: List<String> = emptyList(),
        val tourDefaults: Map<String, TourPlaybackDefaults> = emptyMap(),
        val gpsTracks: Map<String, List<GpsTrackPoint>> = emptyMap(),
        val musicSettings: Map<String, TourAudioSettings> = emptyMap(),
        val appVersionName: String = "",
        val appVersionCode: Int = 0
    )

    /**
     * A non-null errorMessage marks a failed backup, and the counts and sections then keep their
     * defaults; sectionsWritten holds German labels for the data sections only, never for the two
     * manifest files.
     */
    data class BackupResult(
        val errorMessage: String? = null,
        val mediaCopied: Int = 0,
        val mediaFailed: Int = 0,
        val sectionsWritten: List<String> = emptyList()
    )

    /**
     * Shared, pretty-printed serializer used for every JSON entry.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Any Throwable raised while writing, including from the zip stream, is caught below and
     * turned into an errorMessage result.
     */
    fun writeBackup(
        context: Context,
        targetUri: Uri,
        selection: BackupSelection,
        input: BackupInput
    ): BackupResult = try {
        /**
         * openOutputStream can return null, which the elvis branch turns into a "cannot open"
         * result.
         */
        context.contentResolver.openOutputStream(targetUri)?.let { out ->
            val mediaEntries = mutableListOf<MediaEntry>()
            // Failed media are kept, with their error text, so they can be listed under
            // "unavailable" in media_manifest.json instead of aborting the backup.
            val mediaFailures = mutableListOf<MediaEntry>()
            val writtenSections = mutableListOf<String>()

            // Closing the zip stream also closes the underlying output stream.
            ZipOutputStream(out.buffered()).use { zip ->
                writeJsonEntry(
                    zip,
                    "manifest.json",
                    mapOf(
                        "format" to "GPS2Audio-Backup",
                        "formatVersion" to 1,
                        "createdAt" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
                        "appVersionName" to input.appVersionName,
                        "appVersionCode" to input.appVersionCode,
                        "sections" to mapOf(
                            "toursAndWaypoints" to selection.toursAndWaypoints,
                            "trackDrafts" to selection.trackDrafts,
                            "mediaAndAtmo" to selection.mediaAndAtmo,
                            "settings" to selection.settings
                        )
                    )
                )

                // tours.json always carries all three keys, so empty input gives empty lists and
                // maps rather than missing fields.
                if (selection.toursAndWaypoints) {
                    writeJsonEntry(
                        zip,
                        "data/tours.json",
                        mapOf(
                            "waypoints" to input.waypoints,
                            "tours" to input.tours,
                            "tourDefaults" to input.tourDefaults
                        )
                    )
                    writtenSections += "Touren und Wegpunkte (${input.waypoints.size} Wegpunkte, ${input.tours.size} Touren)"
                }

                if (selection.trackDrafts) {
                    writeJsonEntry(
                        zip,
                        "data/track_drafts.json",
                        mapOf("tracks" to input.gpsTracks)
                    )
                    // Counts points across all tracks; for example, two tracks of 10 and 15 points
                    // give 25.
                    val points = input.gpsTracks.values.sumOf { it.size }
                    writtenSections += "Track-Entwürfe (${input.gpsTracks.size} Touren, $points Punkte)"
                }

                if (selection.mediaAndAtmo) {
                    // Flattens each tour's audio settings into plain maps, with enums stored by
                    // name; the stream list comes from effectiveStreamPlaylist rather than a raw
                    // field.
                    val musicSnapshot = input.musicSettings.mapValues { (_, settings) ->
                        mapOf(
                            "enabled" to settings.enabled,
                            "sourceType" to settings.sourceType.name,
                            "localPlaylist" to settings.localPlaylist.map {
                                mapOf("uriString" to it.uriString, "displayName" to it.displayName)
                            },
                            "streamPlaylist" to settings.effectiveStreamPlaylist.map {
                                mapOf("url" to it.url, "name" to it.name)
                            },
                            "streamUrl" to settings.streamUrl,
                            "behavior" to settings.behavior.name,
                            "fadeDurationMs" to settings.fadeDurationMs,
                            "duckVolume" to settings.duckVolume,
                            "shuffle" to settings.shuffle,
                            "autoStartAfterWaypoint" to settings.autoStartAfterWaypoint
                        )
                    }
                    writeJsonEntry(zip, "data/music_settings.json", mapOf("musicSettings" to musicSnapshot))
                    writtenSections += "Medien/Atmo (${input.musicSettings.size} Tour-Konfigurationen)"

                    // Collects the media to copy: the local atmo tracks of each tour, plus
                    // waypoint sounds when both media and tours are selected.
                    val mediaSources = buildList {
                        input.musicSettings.forEach { (tourId, settings) ->
                            settings.localPlaylist.forEachIndexed { index, item ->
                                add(
                                    MediaSource(
                                        uriString = item.uriString,
                                        displayName = item.displayName,
                                        category = "atmo",
                                        relativeFolder = "media/atmo/${tourId.sanitize()}",
                                        fallbackName = "track_${index + 1}"
                                    )
                                )
                            }
                        }
                        // Waypoint sounds are skipped when the tours section is off, even though
                        // media is selected.
                        if (selection.toursAndWaypoints) {
                            input.waypoints.forEach { waypoint ->
                                if (waypoint.soundUri.isNotBlank()) {
                                    // A blank tourName is filed under "Standard", and the waypoint
                                    // id is the fallback file name.
                                    add(
                                        MediaSource(
                                            uriString = waypoint.soundUri,
                                            displayName = waypoint.soundName,
                                            category = "waypoint",
                                            relativeFolder = "media/waypoints/${waypoint.tourName.ifBlank { "Standard" }.sanitize()}",
                                            fallbackName = waypoint.id
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // Media are copied one at a time into the open zip; copyMediaToZip catches its
                    // own errors, so one failing source does not stop the rest.
                    mediaSources.forEach { source ->
                        val copyResult = copyMediaToZip(context, source, zip)
                        if (copyResult.success) {
                            mediaEntries += MediaEntry(
                                sourceUri = source.uriString,
                                displayName = source.displayName,
                                category = source.category,
                                zipPath = copyResult.zipPath,
                                sizeBytes = copyResult.sizeBytes
                            )
                        } else {
                            mediaFailures += MediaEntry(
                                sourceUri = source.uriString,
                                displayName = source.displayName,
                                category = source.category,
                                zipPath = null,
                                sizeBytes = 0,
                                error = copyResult.errorMessage
                            )
                        }
                    }
                }

                // trackMinDistanceMeters is a fixed 5 and does not come from input; tourDefaults
                // is written here as well as in tours.json.
                if (selection.settings) {
                    writeJsonEntry(
                        zip,
                        "data/settings.json",
                        mapOf(
                            "trackMinDistanceMeters" to 5,
                            "tourDefaults" to input.tourDefaults,
                            "note" to "Globale Audio-Routing-IDs sind sitzungsspezifisch und werden nicht exportiert."
                        )
                    )
                    writtenSections += "Einstellungen"
                }

                // Written on every run; when media is not selected, both lists are empty and both
                // counts are 0.
                writeJsonEntry(
                    zip,
                    "media_manifest.json",
                    mapOf(
                        "collected" to mediaEntries,
                        "unavailable" to mediaFailures,
                        "summary" to mapOf(
                            "collectedCount" to mediaEntries.size,
                            "unavailableCount" to mediaFailures.size
                        )
                    )
                )
                // After this the use block closes the zip, which finishes the archive and also
                // closes the output stream.
                zip.flush()
            }

            // Built only after the zip has been closed, so the counts match what was actually
            // written.
            BackupResult(
                mediaCopied = mediaEntries.size,
                mediaFailed = mediaFailures.size,
                sectionsWritten = writtenSections
            )
        } ?: BackupResult(errorMessage = "Konnte Datei nicht öffnen: $targetUri")
    } catch (t: Throwable) {
        // Falls back to the exception's class name when there is no message.
        BackupResult(errorMessage = "Backup-Fehler: ${t.localizedMessage ?: t.javaClass.simpleName}")
    }

    /**
     * Serializes the payload to UTF-8 JSON and writes it as a single complete entry, opening and
     * closing it so that the next entry can begin.
     */
    private fun writeJsonEntry(zip: ZipOutputStream, path: String, payload: Any?) {
        zip.putNextEntry(ZipEntry(path))
        val bytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)
        zip.write(bytes)
        zip.closeEntry()
    }

    private data class MediaSource(
        val uriString: String,
        val displayName: String,
        val category: String,
        val relativeFolder: String,
        val fallbackName: String
    )

    private data class MediaEntry(
        val sourceUri: String,
        val displayName: String,
        val category: String,
        val zipPath: String?,
        val sizeBytes: Long,
        val error: String? = null
    )

    private data class CopyResult(
        val success: Boolean,
        val zipPath: String = "",
        val sizeBytes: Long = 0,
        val errorMessage: String? = null
    )

    /**
     * Streams one media URI into the zip at relativeFolder/fileName; exceptions, such as the
     * ZipException that ZipOutputStream throws for a duplicate entry name, become a failed
     * CopyResult.
     */
    private fun copyMediaToZip(context: Context, src: MediaSource, zip: ZipOutputStream): CopyResult = try {
        val uri = Uri.parse(src.uriString)
        val fileName = pickFileName(src)
        val zipPath = "${src.relativeFolder}/$fileName"
        /**
         * A null stream from the resolver gives a failure without creating any zip entry.
         */
        context.contentResolver.openInputStream(uri)?.use { input ->
            zip.putNextEntry(ZipEntry(zipPath))
            var total = 0L
            // Copies in 64 KiB chunks so that large media never sit fully in memory.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a 0 read also ends the loop.
                if (read <= 0) break
                zip.write(buffer, 0, read)
                // total is the uncompressed byte count and is reported as sizeBytes.
                total += read
            }
            zip.closeEntry()
            CopyResult(success = true, zipPath = zipPath, sizeBytes = total)
        } ?: CopyResult(success = false, errorMessage = "InputStream nicht verfügbar")
    } catch (t: Throwable) {
        CopyResult(success = false, errorMessage = t.localizedMessage ?: t.javaClass.simpleName)
    }

    /**
     * Picks the display name, or the fallback if the display name is blank, and sanitizes it; a
     * name that sanitizes to empty, such as "...", becomes media_ plus System.nanoTime().
     */
    private fun pickFileName(src: MediaSource): String {
        // ifBlank runs before sanitize, so a non-blank display name that sanitizes to nothing does
        // not fall back to fallbackName.
        val candidate = src.displayName.ifBlank { src.fallbackName }.sanitize()
        return if (candidate.isBlank()) "media_${System.nanoTime()}" else candidate
    }

    // Replaces characters not allowed in file names, collapses underscores and limits the length.
    private fun String.sanitize(): String =
        replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_")
            .replace(Regex("_+"), "_")
            .trim('_', ' ', '.')
            .take(120)
}
