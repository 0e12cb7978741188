/*
 * Saves and reads the chosen audio input and output device ids through the shared audio DataStore,
 * and exposes them as a Flow. A null id is written as NO_DEVICE and read back as null, so a
 * cleared key and a key never set both come back as null.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AudioRoutingStore(private val context: Context) {

    private companion object {
        // Stored in place of a null device id
        const val NO_DEVICE = -1
        val KEY_INPUT_DEVICE_ID = intPreferencesKey("selected_input_device_id")
        val KEY_OUTPUT_DEVICE_ID = intPreferencesKey("selected_output_device_id")
    }

    /**
     * Emits again on every DataStore change; a stored -1 and a missing key both become null.
     */
    val settings: Flow<AudioRoutingSettings> = context.audioRoutingDataStore.data.map { pref ->
        AudioRoutingSettings(
            selectedInputDeviceId = pref[KEY_INPUT_DEVICE_ID]?.takeIf { it != NO_DEVICE },
            selectedOutputDeviceId = pref[KEY_OUTPUT_DEVICE_ID]?.takeIf { it != NO_DEVICE },
        )
    }

    /**
     * Writes both keys in one edit, so readers never see only one of them updated.
     */
    suspend fun save(settings: AudioRoutingSettings) {
        context.audioRoutingDataStore.edit { pref ->
            pref[KEY_INPUT_DEVICE_ID] = settings.selectedInputDeviceId ?: NO_DEVICE
            pref[KEY_OUTPUT_DEVICE_ID] = settings.selectedOutputDeviceId ?: NO_DEVICE
        }
    }

    suspend fun clearInputDevice() {
        context.audioRoutingDataStore.edit { pref ->
            pref[KEY_INPUT_DEVICE_ID] = NO_DEVICE
        }
    }

    suspend fun clearOutputDevice() {
        context.audioRoutingDataStore.edit { pref ->
            pref[KEY_OUTPUT_DEVICE_ID] = NO_DEVICE
        }
    }
}
