/*
 * Declares the one Preferences DataStore, file "tour_music", that holds the per-tour music
 * settings.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.musicDataStore: DataStore<Preferences> by preferencesDataStore(name = "tour_music")
