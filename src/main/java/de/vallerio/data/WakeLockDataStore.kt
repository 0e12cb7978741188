package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Internal, so WakeLockSettingsStore (another file) can reach this DataStore.
 */
internal val Context.wakeLockDataStore: DataStore<Preferences> by preferencesDataStore(name = "wake_lock_settings")
