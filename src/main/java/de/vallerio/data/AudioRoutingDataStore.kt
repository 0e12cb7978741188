/*
 * Gives each Context a single shared Preferences DataStore in the file audio_routing_settings,
 * created on first access.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.audioRoutingDataStore: DataStore<Preferences> by preferencesDataStore(name = "audio_routing_settings")
