/*
 * Gives each Context a single shared Preferences DataStore named map_provider_settings, kept apart
 * from the audio settings file.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.mapProviderDataStore: DataStore<Preferences> by preferencesDataStore(name = "map_provider_settings")
