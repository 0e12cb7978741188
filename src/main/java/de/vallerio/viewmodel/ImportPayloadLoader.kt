/*
 * Passes the view model's import choices and current data to
 * BackupImportManager.buildImportPayload and returns the payload it builds.
 */
package de.vallerio.viewmodel

import android.app.Application
import android.net.Uri

import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.Waypoint
import de.vallerio.io.BackupImportManager

/**
 * The four Boolean flags go into ImportSelection in exactly this order, so swapping arguments
 * changes which categories are selected. The existing waypoints, tours, defaults, tracks and music
 * are passed through unchanged.
 */
internal fun loadImportPayload(
    ctx: Application,
    uri: Uri,
    toursAndWaypoints: Boolean,
    trackDrafts: Boolean,
    mediaAndAtmo: Boolean,
    settings: Boolean,
    existingWps: List<Waypoint>,
    existingTours: List<String>,
    existingDefaults: Map<String, TourPlaybackDefaults>,
    existingTracks: Map<String, List<GpsTrackPoint>>,
    existingMusic: Map<String, TourAudioSettings>,
) = BackupImportManager.buildImportPayload(
    ctx,
    uri,
    BackupImportManager.ImportSelection(toursAndWaypoints, trackDrafts, mediaAndAtmo, settings),
    existingWps,
    existingTours,
    existingDefaults,
    existingTracks,
    existingMusic,
)
