package de.vallerio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.vallerio.io.BackupImportManager
import de.vallerio.service.TrackRecordingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

// Backup import flow of the WaypointViewModel: it checks the pending backup file and the
// recording state, reads the stored data, writes the imported items and reports the result.
// Members used from other parts of the class:
//   fun selectTour(tourName: String)
//   fun clearBackupPreview()
class WaypointViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * Needs a pending backup URI and no running GPS recording. The four flags choose which
         * parts are read and written. Once the coroutine starts, every exit path clears the backup
         * preview.
         */
        fun confirmBackupImport(
            toursAndWaypoints: Boolean,
            trackDrafts: Boolean,
            mediaAndAtmo: Boolean,
            settings: Boolean,
        ) {
            val uri = pendingBackupUri ?: run {
                _errorMessage.value = "Keine Backup-Datei ausgewählt."
                return
            }
            // Import is refused while a track is recording. The early returns here leave the
            // preview in place.
            if (TrackRecordingManager.isRecording.value) {
                _errorMessage.value = "GPS-Track-Aufzeichnung läuft. Bitte zuerst stoppen, bevor ein Backup importiert wird."
                return
            }
            viewModelScope.launch {
                val app = getApplication<Application>()
                // 1) Bestehenden Stand sammeln; nicht lesbare Daten gelten als leer.
                val existingTracks = runCatching { repository.gpsTracks.first() }.getOrDefault(emptyMap())
                val existingDefaults = runCatching { repository.tourDefaults.first() }.getOrDefault(emptyMap())
                val existingMusic = runCatching { musicStore.settingsFlow.first() }.getOrDefault(emptyMap())
                // Tour and waypoint state is snapshotted before the IO step, and prepareImport
                // merges against these values.
                val existingTours = _tourList.value
                val existingWaypoints = _waypoints.value

                // 2) Backup auf dem IO-Dispatcher lesen und mit dem bestehenden Stand zusammenführen.
                val (outcome, importError) = withContext(Dispatchers.IO) {
                    val data = runCatching {
                        // openInputStream can return null, which error() turns into the message
                        // shown to the user. use closes the stream even if reading throws.
                        app.contentResolver.openInputStream(uri)?.use { input ->
                            BackupImportManager.readPackageEntries(input)
                        } ?: error("Datei konnte nicht geöffnet werden.")
                    }.getOrElse {
                        // return@withContext leaves only the IO block. A read failure becomes
                        // Pair(null, message) instead of propagating.
                        return@withContext Pair(null, it.message ?: "Backup konnte nicht gelesen werden.")
                    }
                    val result = runCatching {
                        BackupImportManager.prepareImport(
                            context = app,
                            data = data,
                            toursAndWaypoints = toursAndWaypoints,
                            trackDrafts = trackDrafts,
                            mediaAndAtmo = mediaAndAtmo,
                            settings = settings,
                            existingWaypoints = existingWaypoints,
                            existingTours = existingTours,
                            existingTourDefaults = existingDefaults,
                            existingTracks = existingTracks,
                            existingMusic = existingMusic,
                        )
                    }.getOrElse {
                        return@withContext Pair(null, it.message ?: "Backup konnte nicht importiert werden.")
                    }
                    Pair(result, null)
                }
                // Both failure paths set an error and clear the preview before leaving the
                // coroutine.
                if (outcome == null || importError != null) {
                    _errorMessage.value = importError ?: "Backup konnte nicht importiert werden."
                    clearBackupPreview()
                    return@launch
                }

                // 3) Importierte Daten speichern.
                runCatching {
                    if (toursAndWaypoints) {
                        repository.saveAll(outcome.mergedWaypoints)
                        // Tours are only rewritten when the merged list differs from the snapshot
                        // by equality.
                        if (outcome.mergedTours != existingTours) {
                            repository.saveTours(outcome.mergedTours)
                        }

                        // Tour-Vorgaben schreiben.
                        outcome.tourDefaultsToWrite.forEach { (tour, defaults) ->
                            repository.saveTourDefaults(tour, defaults)
                        }
                    }

                    // Tracks schreiben (nur wenn aktiviert).
                    if (trackDrafts) {
                        outcome.tracksToWrite.forEach { (name, track) ->
                            repository.saveGpsTrack(name, track)
                        }
                    }

                    // Medien/Atmosphäre schreiben (nur wenn aktiviert).
                    if (mediaAndAtmo) {
                        outcome.musicToWrite.forEach { (tour, audio) ->
                            musicStore.save(tour, audio)
                        }
                    }

                    // Tour-Liste/Wegpunkte im ViewModel-State aktualisieren (UI aktualisiert sich).
                    if (toursAndWaypoints) {
                        // State is updated after the repository writes, so a failing write leaves
                        // the UI state unchanged. Writes finished before the failure stay stored.
                        _tourList.value = outcome.mergedTours
                        _waypoints.value = outcome.mergedWaypoints
                    }

                    // Auswahl ggf. anpassen.
                    outcome.newTourSelection?.let { newSel ->
                        selectTour(newSel)
                    }
                }.onFailure {
                    // Falls back to the exception class name when there is no localized message.
                    _errorMessage.value = "Fehler beim Anwenden des Backups: ${it.localizedMessage ?: it.javaClass.simpleName}"
                    clearBackupPreview()
                    return@launch
                }

                // 4) Info-Meldung zusammensetzen.
                val importedSummary = buildSummary(outcome, toursAndWaypoints, trackDrafts, mediaAndAtmo, settings)
                _infoMessage.value = importedSummary
                clearBackupPreview()
            }
        }
        /**
         * Builds the bulleted result text. For example, 2 tours with 1 renamed and 5 waypoints
         * give "Backup-Import abgeschlossen.\n• Touren: 2 (davon 1 umbenannt)\n• Wegpunkte: 5".
         */
        private fun buildSummary(
            o: BackupImportManager.ImportPayload,
            toursAndWaypoints: Boolean,
            tracks: Boolean,
            music: Boolean,
            settings: Boolean,
        ): String {
            val lines = mutableListOf<String>()
            if (toursAndWaypoints) {
                lines += "Touren: ${o.toursImported} (davon ${o.toursRenamed} umbenannt)"
                lines += "Wegpunkte: ${o.waypointsImported}"
                if (o.tourDefaultsImported > 0) lines += "Tour-Vorgaben: ${o.tourDefaultsImported}"
            }
            if (tracks) lines += "Track-Entwürfe: ${o.tracksImported}"
            if (music) {
                lines += "Begleitmusik: ${o.musicSettingsImported}"
                lines += "Mediendateien: ${o.mediaExtracted}"
            }
            // The distance setting is only reported, never applied here.
            if (settings && o.trackMinDistanceMeters != null) {
                lines += "Einstellungen: GPS-Mindestabstand ${o.trackMinDistanceMeters} m vermerkt (read-only)"
            }
            // Warnings follow after a blank line, one bullet each.
            val warnings = if (o.warnings.isEmpty()) "" else "\n\nHinweise:\n• " + o.warnings.joinToString("\n• ")
            // With no lines, the prefix still adds a lone "• ".
            return "Backup-Import abgeschlossen.\n" + lines.joinToString("\n• ", prefix = "• ") + warnings
        }
    }
