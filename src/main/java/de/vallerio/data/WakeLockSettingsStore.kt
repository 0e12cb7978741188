/*
 * Persists a wake-lock mode and a one-time battery-hint flag in a Preferences DataStore and
 * exposes both as a flow of WakeLockSettings; each setter writes one key, which then re-emits on
 * the flow.
 */
package de.vallerio.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persistenz für den Wake-Lock-Modus und die einmalige
 * Batterie-Hinweis-Anzeige.
 */
class WakeLockSettingsStore(private val context: Context) {

    /**
     * An absent hint key reads as false, since only a stored true passes the comparison.
     */
    val settings: Flow<WakeLockSettings> = context.wakeLockDataStore.data.map { prefs ->
        WakeLockSettings(
            mode = WakeLockMode.fromKey(prefs[KEY_MODE]),
            batteryHintShown = prefs[KEY_BATTERY_HINT_SHOWN] == true
        )
    }

    /**
     * Takes one snapshot from the flow and stops collecting.
     */
    suspend fun currentSettings(): WakeLockSettings = settings.first()

    suspend fun setMode(mode: WakeLockMode) {
        // Persists the string storageKey, so reading back relies on WakeLockMode.fromKey accepting
        // it.
        context.wakeLockDataStore.edit { prefs -> prefs[KEY_MODE] = mode.storageKey }
    }

    /** Vermerkt, dass der Batterie-Hinweis dem Nutzer schon einmal angezeigt wurde. */
    suspend fun markBatteryHintShown() {
        context.wakeLockDataStore.edit { prefs ->
            prefs[KEY_BATTERY_HINT_SHOWN] = true
        }
    }

    private companion object {
        /**
         * These names are the persisted identifiers; renaming one orphans values saved under the
         * old name.
         */
        val KEY_MODE = stringPreferencesKey("wake_lock_mode")
        val KEY_BATTERY_HINT_SHOWN = booleanPreferencesKey("battery_hint_shown")
    }
}
