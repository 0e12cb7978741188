/*
 * Gives the rest of the app one entry point to waypoint, tour, playback-default, GPS-track and
 * track-draft data, all held by a WaypointStore built from the given Context. Reads are exposed as
 * Flows taken from the store, and each suspend method passes its arguments unchanged to the
 * matching store method. Ordering and persistence rules therefore live in the store.
 */
package de.vallerio.repository

import android.content.Context

import de.vallerio.data.GpsTrackPoint
import de.vallerio.data.PlaybackMode
import de.vallerio.data.TourPlaybackDefaults
import de.vallerio.data.TrackDraft
import de.vallerio.data.Waypoint
import de.vallerio.data.WaypointStore

import kotlinx.coroutines.flow.Flow

class WaypointRepository(context: Context) {

    private val store = WaypointStore(context)

    /**
     * These Flows are captured once at construction, so every collector shares the object the
     * store returned at that moment.
     */
    val waypoints: Flow<List<Waypoint>> = store.waypointsFlow
    val tours: Flow<List<String>> = store.toursFlow
    val tourDefaults: Flow<Map<String, TourPlaybackDefaults>> = store.tourDefaultsFlow
    val gpsTracks: Flow<Map<String, List<GpsTrackPoint>>> = store.gpsTracksFlow
    val trackDrafts: Flow<List<TrackDraft>> = store.trackDraftsFlow

    suspend fun upsert(waypoint: Waypoint) {
        store.upsert(waypoint)
    }

    suspend fun delete(id: String) {
        store.delete(id)
    }

    suspend fun saveAll(waypoints: List<Waypoint>) {
        store.saveAll(waypoints)
    }

    suspend fun saveTours(tours: List<String>) {
        store.saveTours(tours)
    }

    /**
     * Expression-bodied, so the return type is whatever the store method returns, unlike the
     * Unit-returning wrappers.
     */
    suspend fun incrementPlayCount(waypointId: String) = store.incrementPlayCount(waypointId)

    suspend fun resetPlayCountsForTour(tourName: String) = store.resetPlayCountsForTour(tourName)

    /**
     * The nullable cap and the reset flag pass through untouched, so the store alone decides what
     * a null maxPlayCount means.
     */
    suspend fun applyPlaybackModeForTour(
        tourName: String,
        mode: PlaybackMode,
        maxPlayCount: Int?,
        resetCounts: Boolean
    ) = store.applyPlaybackModeForTour(tourName, mode, maxPlayCount, resetCounts)

    suspend fun saveTourDefaults(tourName: String, defaults: TourPlaybackDefaults) {
        store.saveTourDefaults(tourName, defaults)
    }

    suspend fun getTourDefaults(tourName: String) = store.getTourDefaults(tourName)

    suspend fun saveGpsTrack(tourName: String, points: List<GpsTrackPoint>) {
        store.saveGpsTrack(tourName, points)
    }

    suspend fun clearGpsTrack(tourName: String) {
        store.clearGpsTrack(tourName)
    }

    suspend fun addTrackDraft(draft: TrackDraft) {
        store.addTrackDraft(draft)
    }

    suspend fun upsertTrackDraft(draft: TrackDraft) {
        store.upsertTrackDraft(draft)
    }

    suspend fun deleteTrackDraft(id: String) {
        store.deleteTrackDraft(id)
    }
}
