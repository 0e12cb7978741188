/*
 * Imports a zipped backup in two passes over the archive. readManifest only scans entry names and
 * the manifest so the caller can see metadata and which data files exist. buildImportPayload reads
 * the archive again, extracts media into a fresh folder under the app's files directory, and
 * merges the archive's tours, waypoints, tour defaults, track drafts, music settings and one
 * setting into the lists and maps the caller passes in. Tours are handled first because the name
 * map they fill, with renamed collisions, is consulted by the waypoint, track and music steps.
 * Nothing is persisted here; the caller receives an ImportPayload to write, or an error string.
 */
package de.vallerio.io

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.MusicSourceType
import de.vallerio.data.PlaylistItem
import de.vallerio.data.StreamEntry
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.Waypoint
import de.vallerio.data.WaypointMusicBehavior
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Liest Backups ein, arbeitet mit Umbenennung bei Tour-Namens-Kollisionen
 * (`(Import)`-Suffix) und extrahiert `media/`-Einträge in
 * `imported_media/<timestamp>/...` im App-Speicher, damit Waypoints/Musik
 * weiterhin gültige `file://`-Verweise besitzen.
 */
object BackupImportManager {

    /**
     * Default Gson instance, used to turn JSON subtrees into typed lists and maps through
     * TypeToken.
     */
    private val gson: Gson = GsonBuilder().create()

    /**
     * Says which data files exist in the archive. Each flag is set only when the matching file
     * under data/ is present. mediaAndAtmo follows data/music_settings.json, not the media/
     * entries.
     */
    data class SectionAvailability(
        val toursAndWaypoints: Boolean = false,
        val trackDrafts: Boolean = false,
        val mediaAndAtmo: Boolean = false,
        val settings: Boolean = false
    )

    /**
     * Lets the caller skip parts of an import; every part is on by default. mediaAndAtmo controls
     * both media extraction and music settings.
     */
    data class ImportSelection(
        val toursAndWaypoints: Boolean = true,
        val trackDrafts: Boolean = true,
        val mediaAndAtmo: Boolean = true,
        val settings: Boolean = true
    )

    /**
     * Result of readManifest. A non-null errorMessage means the archive could not be used. In that
     * case sectionsAvailable is all false. For an unsupported format, format and formatVersion are
     * still filled so the caller can show them.
     */
    data class ManifestInfo(
        val format: String?,
        val formatVersion: Int?,
        val createdAt: String?,
        val appVersionName: String?,
        val appVersionCode: Int?,
        val sectionsAvailable: SectionAvailability,
        val errorMessage: String? = null
    )

    /**
     * Never throws: every failure, including a malformed manifest or a broken zip, becomes a
     * ManifestInfo with an errorMessage, via the early returns or getOrElse.
     */
    fun readManifest(context: Context, sourceUri: Uri): ManifestInfo {
        return runCatching {
            // The return here leaves readManifest directly, because runCatching is inline.
            val input = context.contentResolver.openInputStream(sourceUri)
                ?: return ManifestInfo(null, null, null, null, null, SectionAvailability(), "Datei konnte nicht geöffnet werden.")
            var manifestJson: JsonObject? = null
            var hasTours = false
            var hasTracks = false
            var hasMusic = false
            var hasSettings = false

            // Reads the stream once from start to end. The manifest is the only entry whose
            // content is read; the others count only by their exact name.
            ZipInputStream(input).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    when (entry.name) {
                        "manifest.json" -> {
                            // readBytes on a ZipInputStream stops at the end of the current entry,
                            // so this holds just the manifest.
                            val text = zin.readBytes().toString(Charsets.UTF_8)
                            manifestJson = JsonParser.parseString(text).asJsonObject
                        }
                        "data/tours.json" -> hasTours = true
                        "data/track_drafts.json" -> hasTracks = true
                        "data/music_settings.json" -> hasMusic = true
                        "data/settings.json" -> hasSettings = true
                    }
                    // Skips any unread remainder of the entry before nextEntry moves on.
                    zin.closeEntry()
                }
            }

            // The manifest may appear anywhere in the archive, so it is checked only after the
            // whole scan.
            val manifest = manifestJson
                ?: return ManifestInfo(null, null, null, null, null, SectionAvailability(), "Kein gültiges Backup: manifest.json fehlt.")
            val format = manifest.get("format")?.asString
            val formatVersion = manifest.get("formatVersion")?.asInt
            // Only the format string is validated. formatVersion is reported but not compared
            // against anything.
            if (format != "GPS2Audio-Backup") {
                return ManifestInfo(format, formatVersion, null, null, null, SectionAvailability(), "Format wird nicht unterstützt: $format")
            }

            ManifestInfo(
                format = format,
                formatVersion = formatVersion,
                createdAt = manifest.get("createdAt")?.asString,
                appVersionName = manifest.get("appVersionName")?.asString,
                appVersionCode = manifest.get("appVersionCode")?.asInt,
                sectionsAvailable = SectionAvailability(hasTours, hasTracks, hasMusic, hasSettings)
            )
        }.getOrElse {
            // Falls back to the exception class name when there is no localized message, so the
            // error text is never empty.
            ManifestInfo(null, null, null, null, null, SectionAvailability(), "Backup konnte nicht gelesen werden: ${it.localizedMessage ?: it.javaClass.simpleName}")
        }
    }

    /**
     * Summary of an import. Every counter defaults to zero, with no error, no warnings and no tour
     * selection.
     */
    data class ImportResult(
        val errorMessage: String? = null,
        val toursImported: Int = 0,
        val toursRenamed: Int = 0,
        val waypointsImported: Int = 0,
        val tourDefaultsImported: Int = 0,
        val tracksImported: Int = 0,
        val musicSettingsImported: Int = 0,
        val mediaExtracted: Int = 0,
        val mediaSkipped: Int = 0,
        val warnings: List<String> = emptyList(),
        val newTourSelection: String? = null
    )

    /**
     * Liest das Backup und liefert ein [ImportPayload] oder eine Fehlermeldung.
     * Bei Tour-Kollisionen wird ein Tour-Name mit `(Import)` Suffix vergeben
     * (mehrfach-Kollisionen erhalten `(Import 2)` etc.).
     */
    fun buildImportPayload(
        context: Context,
        sourceUri: Uri,
        selection: ImportSelection,
        existingWaypoints: List<Waypoint>,
        existingTours: List<String>,
        existingTourDefaults: Map<String, TourPlaybackDefaults>,
        existingTracks: Map<String, List<GpsTrackPoint>>,
        existingMusic: Map<String, TourAudioSettings>,
    ): Pair<ImportPayload?, String?> {
        /**
         * Wraps the whole import so that any exception becomes a Pair with a null payload and an
         * error text. The inner early returns exit the function directly.
         */
        return runCatching {
            // mkdirs is called for its effect only; its result is not checked, and a failure would
            // show up later when a media file is written.
            val importedMediaDir = File(context.filesDir, "imported_media").apply { mkdirs() }
            // Millisecond timestamp in a fixed US locale, so every import gets its own subfolder
            // and earlier imports are never overwritten.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val targetDir = File(importedMediaDir, timestamp).apply { mkdirs() }
            // mediaPathByOriginalRef[originalRefInZip] = neuer file://-URI auf eigenes Device.
            val mediaPathByOriginalRef = mutableMapOf<String, String>()
            // Maps a lowercased, sanitized file name to every zip entry that produced a file of
            // that name. rewriteMediaReference uses it to match references by file name when the
            // exact entry name is unknown.
            val mediaBaseNameToZipRefs = mutableMapOf<String, MutableList<String>>()

            // The folder is already created at this point, so a stream that fails to open leaves
            // an empty timestamped directory behind.
            val input = context.contentResolver.openInputStream(sourceUri)
                ?: return Pair(null, "Datei konnte nicht geöffnet werden.")

            var manifestJson: JsonObject? = null
            var toursDataText: String? = null
            var trackDraftsText: String? = null
            var musicSettingsText: String? = null
            var settingsText: String? = null

            // A single pass reads all data files into memory as text and streams media entries
            // straight to disk. The JSON is parsed only after the loop.
            ZipInputStream(input).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    // Directory entries have no content to read or extract.
                    if (entry.isDirectory) {
                        zin.closeEntry()
                        continue
                    }
                    when (entry.name) {
                        "manifest.json" -> manifestJson = JsonParser.parseString(zin.readBytes().toString(Charsets.UTF_8)).asJsonObject
                        "data/tours.json" -> toursDataText = zin.readBytes().toString(Charsets.UTF_8)
                        "data/track_drafts.json" -> trackDraftsText = zin.readBytes().toString(Charsets.UTF_8)
                        "data/music_settings.json" -> musicSettingsText = zin.readBytes().toString(Charsets.UTF_8)
                        "data/settings.json" -> settingsText = zin.readBytes().toString(Charsets.UTF_8)
                        else -> {
                            // Only files under media/ are extracted. When the media section is
                            // deselected, their bytes are skipped without being written.
                            if (entry.name.startsWith("media/") && !entry.name.endsWith("/")) {
                                if (selection.mediaAndAtmo) {
                                    // A null target means the entry name was rejected, and the
                                    // entry is then skipped silently.
                                    val targetFile = safeMediaTarget(targetDir, entry)
                                    if (targetFile != null) {
                                        FileOutputStream(targetFile).use { out ->
                                            zin.copyTo(out)
                                        }
                                        mediaPathByOriginalRef[entry.name] = Uri.fromFile(targetFile).toString()
                                        // Keyed by the file name after sanitizing and lowercasing.
                                        // For example, entry media/atmo/Forest/Rain.MP3 is stored
                                        // under rain.mp3.
                                        val leaf = targetFile.name.lowercase(Locale.US)
                                        mediaBaseNameToZipRefs.getOrPut(leaf) { mutableListOf() }.add(entry.name)
                                    }
                                }
                            }
                        }
                    }
                    // Moves to the next entry whether this entry's bytes were read, copied or
                    // skipped.
                    zin.closeEntry()
                }
            }

            // A rejected archive leaves none of its media behind.
            val manifest = manifestJson ?: run {
                targetDir.deleteRecursively()
                return Pair(null, "Kein gültiges Backup: manifest.json fehlt.")
            }
            // The format check matches readManifest, so a file that passed the preview is accepted
            // here as well.
            val formatId = manifest.get("format")?.asString
            if (formatId != "GPS2Audio-Backup") {
                targetDir.deleteRecursively()
                return Pair(null, "Format wird nicht unterstützt.")
            }

            val warnings = mutableListOf<String>()
            val mergedTours = existingTours.toMutableList()
            val mergedWaypoints = existingWaypoints.toMutableList()
            // Holds every waypoint id in use, existing and imported. Two imported waypoints with
            // the same id therefore also end up with different ids.
            val usedWaypointIds = existingWaypoints.map { it.id }.toMutableSet()
            val finalTourDefaultsToWrite = mutableMapOf<String, TourPlaybackDefaults>()

            // zipTourName → final name (mit (Import)-Suffix bei Kollision).
            val tourNameMap = mutableMapOf<String, String>()
            var toursImported = 0
            var toursRenamed = 0
            var waypointsImported = 0
            var tourDefaultsImported = 0
            var newTourSelection: String? = null

            // The tour section fails softly: broken JSON adds a warning instead of aborting, and a
            // failed list or map parse counts as empty.
            if (selection.toursAndWaypoints && toursDataText != null) {
                val toursJson = runCatching { JsonParser.parseString(toursDataText).asJsonObject }.getOrNull()
                if (toursJson != null) {
                    // If the tours key is missing or not a string list, fromJson returns null or
                    // throws. Either way the result is an empty list.
                    val importedTourList = runCatching {
                        gson.fromJson<List<String>?>(toursJson.get("tours"), object : TypeToken<List<String>>() {}.type) ?: emptyList()
                    }.getOrDefault(emptyList())

                    for (zipTourName in importedTourList) {
                        // A blank name is treated as the built-in Standard tour. Standard is
                        // mapped to itself and never added to mergedTours.
                        val original = if (zipTourName.isBlank()) "Standard" else zipTourName
                        if (original == "Standard") {
                            // Standard wird nie umbenannt.
                            tourNameMap[original] = original
                            continue
                        }
                        // The collision check runs against mergedTours, which also holds tours
                        // imported earlier in this loop. A name listed twice in the archive
                        // therefore has its second occurrence renamed, and its map entry
                        // overwritten.
                        if (mergedTours.contains(original)) {
                            val unique = uniqueName(original, mergedTours)
                            tourNameMap[original] = unique
                            mergedTours.add(unique)
                            toursRenamed++
                            toursImported++
                        } else {
                            tourNameMap[original] = original
                            mergedTours.add(original)
                            toursImported++
                        }
                    }
                    // Selects the first imported non-Standard tour under its final name, so a
                    // renamed tour is selected as "Name (Import)".
                    if (toursImported > 0) {
                        newTourSelection = importedTourList.firstOrNull { it != "Standard" }?.let { tourNameMap[it] }
                    }

                    // Waypoints are parsed by reflection into the Waypoint class, so unknown JSON
                    // fields are ignored.
                    val importedWaypoints = runCatching {
                        gson.fromJson<List<Waypoint>?>(toursJson.get("waypoints"), object : TypeToken<List<Waypoint>>() {}.type) ?: emptyList()
                    }.getOrDefault(emptyList())

                    for (wp in importedWaypoints) {
                        // Blank tour names map to Standard here too, so these waypoints join the
                        // device's Standard tour.
                        val origTourName = if (wp.tourName.isBlank()) "Standard" else wp.tourName
                        // Tours already handled by the tour list reuse their recorded final name.
                        // Otherwise the tour is resolved here with the same collision rule, and
                        // the result is stored so later waypoints of that tour agree.
                        val finalTourName = tourNameMap[origTourName] ?: run {
                            // Tour kommt nur in Waypoints vor, nicht in der Tour-Liste.
                            if (origTourName != "Standard" && mergedTours.contains(origTourName)) {
                                val unique = uniqueName(origTourName, mergedTours)
                                tourNameMap[origTourName] = unique
                                toursRenamed++
                                mergedTours.add(unique)
                                unique
                            } else {
                                if (origTourName != "Standard") mergedTours.add(origTourName)
                                tourNameMap[origTourName] = origTourName
                                origTourName
                            }
                        }
                        // An id kept from the archive stays stable; only an id that is already in
                        // use gets a random UUID.
                        val finalId = if (usedWaypointIds.contains(wp.id)) UUID.randomUUID().toString() else wp.id
                        usedWaypointIds.add(finalId)
                        // The preferred folder uses the tour name from the archive, not the
                        // renamed one, because the media paths inside the zip follow the original
                        // names. If nothing matches, the old soundUri is kept.
                        val rewrittenSound = rewriteMediaReference(
                            wp.soundUri, wp.soundName, mediaPathByOriginalRef, mediaBaseNameToZipRefs, preferZipFolder = "media/waypoints/${sanitize(origTourName)}/"
                        ) ?: wp.soundUri
                        mergedWaypoints.add(wp.copy(id = finalId, soundUri = rewrittenSound, tourName = finalTourName))
                        waypointsImported++
                    }

                    // Per-tour playback defaults, keyed by the archive's tour names.
                    val importedDefaults = runCatching {
                        gson.fromJson<Map<String, TourPlaybackDefaults>?>(
                            toursJson.get("tourDefaults"),
                            object : TypeToken<Map<String, TourPlaybackDefaults>>() {}.type
                        ) ?: emptyMap()
                    }.getOrDefault(emptyMap())
                    // Tours that are missing from the name map keep their archive name.
                    for ((zipTourName, defaults) in importedDefaults) {
                        val targetTour = tourNameMap[zipTourName] ?: zipTourName
                        // Defaults that already exist on the device win. Imported defaults are
                        // only added for tours that have none, and tourName is rewritten to match
                        // the final name.
                        if (!existingTourDefaults.containsKey(targetTour)) {
                            finalTourDefaultsToWrite[targetTour] = defaults.copy(tourName = targetTour)
                            tourDefaultsImported++
                        }
                    }
                } else {
                    warnings.add("data/tours.json konnte nicht gelesen werden.")
                }
            }

            // Tracks.
            val tracksToWrite = mutableMapOf<String, List<GpsTrackPoint>>()
            var tracksImported = 0
            // Track drafts are read from the tracks key. Unparsable JSON gives an empty map
            // without a warning.
            if (selection.trackDrafts && trackDraftsText != null) {
                val draftObj = runCatching { JsonParser.parseString(trackDraftsText).asJsonObject }.getOrNull()
                val importedTracks = if (draftObj != null) {
                    runCatching {
                        gson.fromJson<Map<String, List<GpsTrackPoint>>?>(draftObj.get("tracks"), object : TypeToken<Map<String, List<GpsTrackPoint>>>() {}.type) ?: emptyMap()
                    }.getOrDefault(emptyMap())
                } else emptyMap()
                // Track drafts keep their archive key unless the tour was renamed above.
                for ((zipTourName, points) in importedTracks) {
                    // A tour that appears only in the drafts is added to the tour list under its
                    // own name, with no collision renaming.
                    val target = tourNameMap[zipTourName] ?: run {
                        if (zipTourName != "Standard" && !mergedTours.contains(zipTourName)) mergedTours.add(zipTourName)
                        zipTourName
                    }
                    // An existing draft is replaced only when it is missing or has no points.
                    // Otherwise a warning is added and the device copy stays.
                    if (existingTracks[target].orEmpty().isEmpty()) {
                        tracksToWrite[target] = points
                        tracksImported++
                    } else {
                        warnings.add("Track-Entwurf für Tour „$target\" bereits vorhanden – nicht überschrieben.")
                    }
                }
            }

            // Musik.
            val musicToWrite = mutableMapOf<String, TourAudioSettings>()
            var musicSettingsImported = 0
            // Music settings depend on the media selection, because their local playlists point at
            // the extracted media files.
            if (selection.mediaAndAtmo && musicSettingsText != null) {
                val musicObj = runCatching { JsonParser.parseString(musicSettingsText).asJsonObject }.getOrNull()
                val settingsObj = musicObj?.getAsJsonObject("musicSettings")
                if (settingsObj != null) {
                    for ((zipTourName, rawSettings) in settingsObj.entrySet()) {
                        // Music settings use the final tour name. A tour that appears only here is
                        // not added to mergedTours.
                        val target = tourNameMap[zipTourName] ?: zipTourName
                        // Any existing music entry for the tour, even a disabled one, blocks the
                        // import for that tour.
                        if (existingMusic.containsKey(target)) {
                            warnings.add("Begleitmusik für Tour „$target\" bereits vorhanden – nicht überschrieben.")
                            continue
                        }
                        // Entries that fail to parse are dropped without a warning or a count.
                        val parsed = parseMusicSettings(rawSettings.asJsonObject)
                        if (parsed != null) {
                            // Each local playlist item is rewritten the same way as waypoint
                            // sounds, but with the media/atmo/ folder of the archive's tour name.
                            val rewrittenPlaylist = parsed.localPlaylist.map { item ->
                                val rewrittenUri = rewriteMediaReference(
                                    item.uriString, item.displayName, mediaPathByOriginalRef, mediaBaseNameToZipRefs, preferZipFolder = "media/atmo/${sanitize(zipTourName)}/"
                                ) ?: item.uriString
                                PlaylistItem(rewrittenUri, item.displayName)
                            }
                            musicToWrite[target] = parsed.copy(localPlaylist = rewrittenPlaylist)
                            musicSettingsImported++
                        }
                    }
                }
            }

            // Only trackMinDistanceMeters is taken from the settings file. It must be a JSON
            // number between 1 and 500; anything else, including a string "50", gives null.
            val importedTrackDistance: Int? = if (selection.settings && settingsText != null) {
                val obj = runCatching { JsonParser.parseString(settingsText).asJsonObject }.getOrNull()
                obj?.get("trackMinDistanceMeters")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt?.takeIf { it in 1..500 }
            } else null

            // Counts the extracted files, not how many references were actually rewritten to them.
            val mediaExtracted = mediaPathByOriginalRef.size
            val mediaSkipped = 0
            if (mediaExtracted > 0) {
                warnings += "Importierte Mediendateien wurden nach app-internem Speicher kopiert (interner Pfad)."
            }
            if (selection.mediaAndAtmo) {
                // Verweise ohne passende Mediendatei im Backup behalten ihren alten content://-URI.
                // Only the imported waypoints count, not those already on this device.
                val unrepairedContent = mergedWaypoints.drop(existingWaypoints.size).count { it.soundUri.startsWith("content://") } +
                    musicToWrite.values.sumOf { settings -> settings.localPlaylist.count { it.uriString.startsWith("content://") } }
                if (unrepairedContent > 0) {
                    warnings += "Hinweis: Einige Verweise zeigen auf externe `content://`-URIs aus dem ursprünglichen Gerät. Diese sind nach Import meist nicht mehr abspielbar."
                }
            }

            // mergedTours can hold repeats from the caller's list. distinct removes them and keeps
            // the first occurrence of each name.
            return Pair(
                ImportPayload(
                    mergedWaypoints = mergedWaypoints,
                    mergedTours = mergedTours.distinct(),
                    tourDefaultsToWrite = finalTourDefaultsToWrite,
                    tracksToWrite = tracksToWrite,
                    musicToWrite = musicToWrite,
                    trackMinDistanceMeters = importedTrackDistance,
                    newTourSelection = newTourSelection,
                    warnings = warnings,
                    toursImported = toursImported,
                    toursRenamed = toursRenamed,
                    waypointsImported = waypointsImported,
                    tracksImported = tracksImported,
                    musicSettingsImported = musicSettingsImported,
                    mediaExtracted = mediaExtracted,
                    mediaSkipped = mediaSkipped,
                    tourDefaultsImported = tourDefaultsImported
                ),
                null
            )
        }.getOrElse {
            // Media already extracted before an exception stays in the timestamped folder; only
            // the manifest and format rejections above delete it.
            return Pair(null, "Backup konnte nicht importiert werden: ${it.localizedMessage ?: it.javaClass.simpleName}")
        }
    }

    /**
     * Everything the caller has to persist after an import. The lists are complete merged states.
     * The maps contain only entries for tours that had no data of that kind on the device, and
     * trackMinDistanceMeters is null when the setting should stay unchanged.
     */
    data class ImportPayload(
        val mergedWaypoints: List<Waypoint>,
        val mergedTours: List<String>,
        val tourDefaultsToWrite: Map<String, TourPlaybackDefaults>,
        val tracksToWrite: Map<String, List<GpsTrackPoint>>,
        val musicToWrite: Map<String, TourAudioSettings>,
        val trackMinDistanceMeters: Int?,
        val newTourSelection: String?,
        val warnings: List<String>,
        val toursImported: Int,
        val toursRenamed: Int,
        val waypointsImported: Int,
        val tracksImported: Int,
        val musicSettingsImported: Int,
        val mediaExtracted: Int,
        val mediaSkipped: Int,
        val tourDefaultsImported: Int
    )

    /**
     * Finds the first free suffix. For example, with "Alps" and "Alps (Import)" taken, the result
     * is "Alps (Import 2)", and with that taken too, "Alps (Import 3)".
     */
    private fun uniqueName(base: String, existing: List<String>): String {
        val baseSuffix = "$base (Import)"
        if (!existing.contains(baseSuffix)) return baseSuffix
        var i = 2
        /**
         * Tries up to "(Import 999)". The comparison is an exact, case-sensitive string match.
         */
        while (i <= 999) {
            val candidate = "$base (Import $i)"
            if (!existing.contains(candidate)) return candidate
            i++
        }
        /**
         * After 998 numbered attempts, the current time in milliseconds is used as the suffix,
         * without checking it against the list.
         */
        return "$base (Import ${System.currentTimeMillis()})"
    }

    /**
     * Builds TourAudioSettings field by field from raw JSON rather than through Gson, so missing
     * or unknown values get defaults. An exception anywhere, such as a playlist element that is
     * not an object, returns null.
     */
    private fun parseMusicSettings(json: JsonObject): TourAudioSettings? {
        return runCatching {
            val sourceType = runCatching {
                // Enum names that are missing or unknown fall back instead of failing the whole
                // entry.
                MusicSourceType.valueOf(json.get("sourceType")?.asString ?: "LOCAL_PLAYLIST")
            }.getOrDefault(MusicSourceType.LOCAL_PLAYLIST)
            val behavior = runCatching {
                WaypointMusicBehavior.valueOf(json.get("behavior")?.asString ?: "PAUSE_RESUME")
            }.getOrDefault(WaypointMusicBehavior.PAUSE_RESUME)
            // Items without a uriString are dropped, and a missing displayName becomes an empty
            // string. A missing array gives an empty list.
            val playlist = json.getAsJsonArray("localPlaylist")?.mapNotNull { el ->
                val o = el.asJsonObject
                val uri = o.get("uriString")?.asString ?: return@mapNotNull null
                PlaylistItem(uri, o.get("displayName")?.asString ?: "")
            } ?: emptyList()
            val streamPlaylist = json.getAsJsonArray("streamPlaylist")?.mapNotNull { el ->
                val o = el.asJsonObject
                val url = o.get("url")?.asString ?: return@mapNotNull null
                StreamEntry(url, o.get("name")?.asString ?: "")
            } ?: emptyList<StreamEntry>()
            // An explicit JSON null is filtered first, because asString would throw on it.
            val legacyStreamUrl = json.get("streamUrl")?.takeUnless { it.isJsonNull }?.asString
            // The single streamUrl is used only when no stream playlist exists. For example, an
            // empty list plus a streamUrl gives one StreamEntry with an empty name.
            val finalStreams = if (streamPlaylist.isEmpty() && !legacyStreamUrl.isNullOrBlank()) {
                listOf(StreamEntry(legacyStreamUrl, ""))
            } else streamPlaylist
            // Arguments are positional, so their order must match the TourAudioSettings
            // constructor. Missing values default to a 1500 ms fade, a duck volume of 0.25 and all
            // flags off.
            TourAudioSettings(
                json.get("enabled")?.asBoolean ?: false,
                sourceType,
                playlist,
                finalStreams,
                null,
                behavior,
                json.get("fadeDurationMs")?.asLong ?: 1500L,
                json.get("duckVolume")?.asFloat ?: 0.25f,
                json.get("shuffle")?.asBoolean ?: false,
                json.get("autoStartAfterWaypoint")?.asBoolean ?: false
            )
        }.getOrNull()
    }

    /**
     * Versucht einen Waypoint/PlaylistItem-URI auf einen Eintrag im Backup
     * zurückzuführen und gibt das neue lokale `file://` zurück, oder null.
     *
     * Matching-Reihenfolge:
     *   1. exakter URI-Treffer
     *   2. displayName (Datei-Name), bevorzugt im Ordner [preferZipFolder]
     *   3. Dateiname aus dem URI, bevorzugt im Ordner [preferZipFolder]
     */
    private fun rewriteMediaReference(
        originalUri: String,
        originalDisplayName: String,
        extractedMedia: Map<String, String>,
        mediaByLeafName: Map<String, List<String>>,
        preferZipFolder: String
    ): String? {
        // A blank URI means there is no sound. The caller then keeps the original value.
        if (originalUri.isBlank()) return null
        // Exact hit: the stored reference equals the zip entry name it was exported under.
        extractedMedia[originalUri]?.let { return it }
        // The display name goes through the same sanitize and lowercase steps used for the
        // extracted file names, so "My Song.mp3" finds the key "my song.mp3".
        val displayLeaf = sanitize(originalDisplayName.ifBlank { "" }).lowercase(Locale.US)
        if (displayLeaf.isNotBlank()) {
            val candidates = mediaByLeafName[displayLeaf].orEmpty()
            // When several entries share a file name, an entry under the preferred folder wins.
            // Otherwise the first one extracted is used.
            val preferred = candidates.firstOrNull { it.startsWith(preferZipFolder) }
            preferred?.let { extractedMedia[it] }?.let { return it }
            candidates.firstOrNull()?.let { extractedMedia[it] }?.let { return it }
        }
        // Falls der URI dateiförmig ist, probiere den Dateinamen alleine.
        val leaf = originalUri.substringAfterLast('/').substringBefore('?').lowercase(Locale.US)
        if (leaf.isNotBlank()) {
            val leafCandidates = mediaByLeafName[leaf].orEmpty()
            val preferred = leafCandidates.firstOrNull { it.startsWith(preferZipFolder) }
            preferred?.let { extractedMedia[it] }?.let { return it }
            leafCandidates.firstOrNull()?.let { extractedMedia[it] }?.let { return it }
        }
        return null
    }

    /**
     * Maps a media/ entry onto a file under baseDir, or returns null if the entry name is
     * rejected.
     */
    private fun safeMediaTarget(baseDir: File, entry: ZipEntry): File? {
        val rel = entry.name.removePrefix("media/")
        if (rel.contains("..")) return null // Path-Traversal abweisen.
        // Each path segment is cleaned on its own and rejoined with the platform separator, which
        // keeps the subfolders from the archive. Empty segments or dot-only segments become "_".
        val sanitized = rel.split('/').joinToString(File.separator) { sanitizeForFs(it) }.ifBlank { return null }
        val file = File(baseDir, sanitized)
        // Compares canonical paths so that symbolic links or leftover separators cannot place the
        // file outside the import folder.
        val canonicalBase = baseDir.canonicalPath
        val canonicalFile = file.canonicalPath
        if (!canonicalFile.startsWith(canonicalBase)) return null
        // Creates the subfolders of the archive before the caller opens the output stream.
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
     * control characters with underscores. Runs of underscores are then collapsed, leading and
     * trailing underscores, spaces and dots are trimmed, and the result is cut to 120 characters.
     * For example, "a/b::c." gives "a_b_c".
     */
    private fun sanitize(value: String): String {
        return value.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_")
            .replace(Regex("_+"), "_")
            .trim('_', ' ', '.')
            .take(120)
    }

    /**
     * Like sanitize, but never returns an empty string, so every path segment stays a valid name.
     */
    private fun sanitizeForFs(value: String): String {
        if (value.isBlank()) return "_"
        return sanitize(value).ifBlank { "_" }
    }
}
