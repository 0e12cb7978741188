/*
 * Keeps the audio settings of all tours as one JSON object string under a single preferences key,
 * mapping tour name to settings. Reads decode the whole object into domain settings. Writes decode
 * it, change one entry and re-encode the whole object inside one DataStore edit, so each save or
 * delete replaces the full string.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.lang.reflect.Type

/**
 * Store for per-tour music/audio settings.
 *
 * Stored as a single JSON blob in a Preferences DataStore. Keys are tour names.
 */
class TourMusicStore(private val context: Context) {

    private val gson: Gson = GsonBuilder().create()
    /**
     * Captures the generic map type so Gson builds values of the JSON settings class instead of
     * untyped maps.
     */
    private val mapType: Type = object : TypeToken<Map<String, TourAudioSettingsJson>>() {}.type

    /** All settings keyed by tour name. */
    val settingsFlow: Flow<Map<String, TourAudioSettings>> =
        context.musicDataStore.data.map { prefs ->
            val raw = prefs[KEY_MUSIC_SETTINGS] ?: "{}"
            // A missing key decodes as "{}". Any parse or conversion failure emits an empty map
            // instead of failing the flow.
            runCatching {
                val parsed: Map<String, TourAudioSettingsJson>? = gson.fromJson(raw, mapType)
                parsed?.mapValues { it.value.toDomain().migrated() } ?: emptyMap()
            }.getOrDefault(emptyMap())
        }

    /** Settings for a single tour, falling back to the default settings. */
    fun settingsForTour(tourName: String): Flow<TourAudioSettings> =
        settingsFlow.map { it[tourName] ?: TourAudioSettings() }

    suspend fun save(tourName: String, settings: TourAudioSettings) {
        context.musicDataStore.edit { prefs ->
            val raw = prefs[KEY_MUSIC_SETTINGS] ?: "{}"
            val map = runCatching {
                gson.fromJson<Map<String, TourAudioSettingsJson>>(raw, mapType)?.toMutableMap()
            }.getOrNull() ?: mutableMapOf()
            // Adding or replacing this key keeps the other tours' entries. If the stored string
            // cannot be read, the map starts empty.
            map[tourName] = TourAudioSettingsJson.fromDomain(settings)
            prefs[KEY_MUSIC_SETTINGS] = gson.toJson(map)
        }
    }

    suspend fun delete(tourName: String) {
        context.musicDataStore.edit { prefs ->
            val raw = prefs[KEY_MUSIC_SETTINGS] ?: "{}"
            val map = runCatching {
                gson.fromJson<Map<String, TourAudioSettingsJson>>(raw, mapType)?.toMutableMap()
            }.getOrNull() ?: mutableMapOf()
            // Removing an absent tour name leaves the map unchanged, but the string is still
            // rewritten.
            map.remove(tourName)
            prefs[KEY_MUSIC_SETTINGS] = gson.toJson(map)
        }
    }

    companion object {
        private val KEY_MUSIC_SETTINGS = stringPreferencesKey("music_settings_json")
    }
}
