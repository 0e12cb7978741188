/*
 * Keeps waypoints, tour names, per-tour playback defaults, GPS tracks and track drafts as JSON
 * strings under five keys in one preferences DataStore. Each kind gets a Flow that decodes its
 * string from a shared preference stream, so every collector sees the same snapshots. Writes run
 * inside DataStore edit blocks that read, change and re-encode the current JSON in one step, so
 * concurrent writers are serialized rather than overwriting each other. Unreadable or missing JSON
 * is treated as an empty list or map, both when reading and before a write.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.withContext

class WaypointStore(private val context: Context) {

    /**
     * The stored preferences. In DataStore 1.1.1 a collection of data that starts while an edit is
     * being written can begin with the value from before that edit and then skip the edit for good.
     * updateData waits for running edits and writes nothing when its result is unchanged, so its
     * value follows the first one where the two differ. It runs on IO because DataStore holds its
     * lock while the transform runs in the caller's context.
     */
    private val data: Flow<Preferences> = context.dataStore.data.withIndex().transform { (index, prefs) ->
        emit(prefs)
        // Only the first snapshot gets the settle check; later snapshots come from DataStore after
        // edits and pass through unchanged.
        if (index == 0) {
            val settled = withContext(Dispatchers.IO) { context.dataStore.updateData { it } }
            if (settled != prefs) emit(settled)
        }
    }

    /**
     * These map lambdas read gson and the type fields declared further down; that works only
     * because the lambdas run on collection, after the constructor has set those fields.
     */
    val waypointsFlow: Flow<List<Waypoint>> = data.map { prefs ->
        val json = prefs[KEY_WAYPOINTS] ?: "[]"
        // fromJson yields null for the JSON literal null, and the elvis covers that; a parse error
        // also ends in an empty list, so collectors never see the exception.
        runCatching {
            gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    val toursFlow: Flow<List<String>> = data.map { prefs ->
        val json = prefs[KEY_TOURS] ?: "[]"
        runCatching {
            gson.fromJson<List<String>>(json, stringListType) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    val tourDefaultsFlow: Flow<Map<String, TourPlaybackDefaults>> = data.map { prefs ->
        val json = prefs[KEY_TOUR_DEFAULTS] ?: "{}"
        runCatching {
            gson.fromJson<Map<String, TourPlaybackDefaults>>(json, defaultsMapType) ?: emptyMap()
        }.getOrElse { emptyMap() }
    }

    val gpsTracksFlow: Flow<Map<String, List<GpsTrackPoint>>> = data.map { prefs ->
        val json = prefs[KEY_GPS_TRACKS] ?: "{}"
        // This TypeToken is built again on each emission instead of being kept as a field like the
        // other types.
        val mapType = object : TypeToken<Map<String, List<GpsTrackPoint>>>() {}.type
        runCatching {
            gson.fromJson<Map<String, List<GpsTrackPoint>>>(json, mapType) ?: emptyMap()
        }.getOrElse { emptyMap() }
    }

    val trackDraftsFlow: Flow<List<TrackDraft>> = data.map { prefs ->
        val json = prefs[KEY_TRACK_DRAFTS] ?: "[]"
        runCatching {
            gson.fromJson<List<TrackDraft>>(json, draftListType) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /**
     * Appends without checking ids, so two drafts with one id can exist; if the stored JSON can't
     * be parsed, the write replaces it with a list holding only this draft.
     */
    suspend fun addTrackDraft(draft: TrackDraft) {
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_TRACK_DRAFTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<TrackDraft>>(json, draftListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()
            list.add(draft)
            prefs[KEY_TRACK_DRAFTS] = gson.toJson(list)
        }
    }

    suspend fun upsertTrackDraft(draft: TrackDraft) {
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_TRACK_DRAFTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<TrackDraft>>(json, draftListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()
            // Only the first draft with a matching id is replaced; with duplicates from
            // addTrackDraft, later ones stay as they were.
            val index = list.indexOfFirst { it.id == draft.id }
            if (index >= 0) list[index] = draft else list.add(draft)
            prefs[KEY_TRACK_DRAFTS] = gson.toJson(list)
        }
    }

    suspend fun deleteTrackDraft(id: String) {
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_TRACK_DRAFTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<TrackDraft>>(json, draftListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()
            // Removes every draft with this id; an unknown id still rewrites the list unchanged.
            list.removeAll { it.id == id }
            prefs[KEY_TRACK_DRAFTS] = gson.toJson(list)
        }
    }

    /**
     * Replaces the whole stored list, dropping any waypoint not in the argument.
     */
    suspend fun saveAll(waypoints: List<Waypoint>) {
        context.dataStore.edit { prefs ->
            prefs[KEY_WAYPOINTS] = gson.toJson(waypoints)
        }
    }

    suspend fun saveTours(tours: List<String>) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOURS] = gson.toJson(tours)
        }
    }

    /**
     * Merges into the stored map inside the edit, so other tours' defaults survive; a second call
     * for the same tour replaces its entry.
     */
    suspend fun saveTourDefaults(tourName: String, defaults: TourPlaybackDefaults) {
        context.dataStore.edit { prefs ->
            val currentJson = prefs[KEY_TOUR_DEFAULTS] ?: "{}"
            val current = runCatching {
                gson.fromJson<Map<String, TourPlaybackDefaults>>(currentJson, defaultsMapType) ?: emptyMap()
            }.getOrElse { emptyMap() }.toMutableMap()

            current[tourName] = defaults
            prefs[KEY_TOUR_DEFAULTS] = gson.toJson(current)
        }
    }

    suspend fun getTourDefaults(tourName: String): TourPlaybackDefaults {
        // Takes one snapshot straight from the DataStore rather than through the data flow above.
        val prefs = context.dataStore.data.first()
        val json = prefs[KEY_TOUR_DEFAULTS] ?: "{}"
        val map = runCatching {
            gson.fromJson<Map<String, TourPlaybackDefaults>>(json, defaultsMapType) ?: emptyMap()
        }.getOrElse { emptyMap() }
        // A tour with no stored entry gets fresh defaults built from its name alone; nothing is
        // written.
        return map[tourName] ?: TourPlaybackDefaults(tourName)
    }

    suspend fun saveGpsTrack(tourName: String, points: List<GpsTrackPoint>) {
        context.dataStore.edit { prefs ->
            val currentJson = prefs[KEY_GPS_TRACKS] ?: "{}"
            val mapType = object : TypeToken<Map<String, List<GpsTrackPoint>>>() {}.type
            val current = runCatching {
                gson.fromJson<Map<String, List<GpsTrackPoint>>>(currentJson, mapType) ?: emptyMap()
            }.getOrElse { emptyMap() }.toMutableMap()

            // The whole point list for the tour is replaced, not appended to.
            current[tourName] = points
            prefs[KEY_GPS_TRACKS] = gson.toJson(current)
        }
    }

    suspend fun clearGpsTrack(tourName: String) {
        context.dataStore.edit { prefs ->
            val currentJson = prefs[KEY_GPS_TRACKS] ?: "{}"
            val mapType = object : TypeToken<Map<String, List<GpsTrackPoint>>>() {}.type
            val current = runCatching {
                gson.fromJson<Map<String, List<GpsTrackPoint>>>(currentJson, mapType) ?: emptyMap()
            }.getOrElse { emptyMap() }.toMutableMap()

            // Removing an absent tour is harmless; the map is written back as it was.
            current.remove(tourName)
            prefs[KEY_GPS_TRACKS] = gson.toJson(current)
        }
    }

    suspend fun upsert(waypoint: Waypoint) {
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_WAYPOINTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()

            // The waypoint keeps its position when its id exists; otherwise it goes to the end.
            val idx = list.indexOfFirst { it.id == waypoint.id }
            if (idx >= 0) list[idx] = waypoint else list.add(waypoint)
            prefs[KEY_WAYPOINTS] = gson.toJson(list)
        }
    }

    suspend fun delete(id: String) {
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_WAYPOINTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()

            list.removeAll { it.id == id }
            prefs[KEY_WAYPOINTS] = gson.toJson(list)
        }
    }

    /**
     * Returns the waypoint after the increment, or null when no waypoint has this id; the list is
     * rewritten in both cases.
     */
    suspend fun incrementPlayCount(waypointId: String): Waypoint? {
        var updated: Waypoint? = null
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_WAYPOINTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()

            val idx = list.indexOfFirst { it.id == waypointId }
            if (idx >= 0) {
                updated = list[idx].copy(playCount = list[idx].playCount + 1)
                // A local var captured by the lambda can't be smart-cast, so the assertion is
                // needed even though it was assigned on the line above.
                list[idx] = updated!!
            }
            prefs[KEY_WAYPOINTS] = gson.toJson(list)
        }
        return updated
    }

    /**
     * Counts only waypoints whose count actually changed: with counts 0, 2 and 5 in the tour it
     * returns 2.
     */
    suspend fun resetPlayCountsForTour(tourName: String): Int {
        var updatedCount = 0
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_WAYPOINTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()

            for (i in list.indices) {
                val wp = list[i]
                // Waypoints without a tour name belong to the default tour
                val wpTour = if (wp.tourName.isBlank()) "Standard" else wp.tourName
                // A waypoint with a blank tourName matches only when tourName is "Standard".
                if (wpTour == tourName && wp.playCount != 0) {
                    list[i] = wp.copy(playCount = 0)
                    updatedCount++
                }
            }
            prefs[KEY_WAYPOINTS] = gson.toJson(list)
        }
        return updatedCount
    }

    /**
     * Unlike resetPlayCountsForTour, every waypoint in the tour is counted, changed or not: counts
     * 0, 2 and 5 give 3.
     */
    suspend fun applyPlaybackModeForTour(
        tourName: String,
        mode: PlaybackMode,
        maxPlayCount: Int?,
        resetCounts: Boolean
    ): Int {
        var updatedCount = 0
        context.dataStore.edit { prefs ->
            val json = prefs[KEY_WAYPOINTS] ?: "[]"
            val list = runCatching {
                gson.fromJson<List<Waypoint>>(json, waypointListType) ?: emptyList()
            }.getOrElse { emptyList() }.toMutableList()

            for (i in list.indices) {
                val wp = list[i]
                val wpTour = if (wp.tourName.isBlank()) "Standard" else wp.tourName
                if (wpTour == tourName) {
                    // maxPlayCount is kept only for LIMITED_COUNT and cleared for every other
                    // mode, so a value passed with another mode is dropped.
                    list[i] = wp.copy(
                        playbackMode = mode,
                        maxPlayCount = if (mode == PlaybackMode.LIMITED_COUNT) maxPlayCount else null,
                        playCount = if (resetCounts) 0 else wp.playCount
                    )
                    updatedCount++
                }
            }
            prefs[KEY_WAYPOINTS] = gson.toJson(list)
        }
        return updatedCount
    }

    /**
     * One Gson instance with default settings serves all encoding and decoding, so the stored JSON
     * follows Gson's default field naming.
     */
    internal val gson: Gson = GsonBuilder().create()

    /**
     * Reified TypeTokens keep the element types that erasure would lose, so Gson builds Waypoint
     * objects rather than generic maps.
     */
    internal val waypointListType = object : TypeToken<List<Waypoint>>() {}.type
    internal val stringListType = object : TypeToken<List<String>>() {}.type
    internal val defaultsMapType = object : TypeToken<Map<String, TourPlaybackDefaults>>() {}.type
    internal val draftListType = object : TypeToken<List<TrackDraft>>() {}.type

    companion object {
        /**
         * Stored data is found by these key strings; renaming one leaves the old value unread and
         * the matching flow empty.
         */
        internal val KEY_WAYPOINTS = stringPreferencesKey("waypoints_json")
        internal val KEY_TOURS = stringPreferencesKey("tours_json")
        internal val KEY_TOUR_DEFAULTS = stringPreferencesKey("tour_playback_defaults_json")
        internal val KEY_GPS_TRACKS = stringPreferencesKey("gps_tracks_json")
        internal val KEY_TRACK_DRAFTS = stringPreferencesKey("track_drafts_json")
    }
}
