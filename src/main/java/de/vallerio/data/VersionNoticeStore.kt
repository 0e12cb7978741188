/*
 * Persists the dismissed version code. Reads stream from the shared DataStore, and writes go
 * through a transactional edit.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VersionNoticeStore(private val context: Context) {
    /**
     * Yields 0 until a code is stored and emits again after each change.
     */
    val dismissedVersionCode: Flow<Long> = context.versionNoticeDataStore.data.map { it[KEY_DISMISSED_VERSION_CODE] ?: 0L }

    /**
     * Suspends until the new value, which replaces any earlier one, is written.
     */
    suspend fun setDismissedVersionCode(code: Long) {
        context.versionNoticeDataStore.edit { prefs ->
            prefs[KEY_DISMISSED_VERSION_CODE] = code
        }
    }

    private companion object {
        val KEY_DISMISSED_VERSION_CODE = longPreferencesKey("dismissed_version_code")
    }
}
