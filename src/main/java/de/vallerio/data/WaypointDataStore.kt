package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One top-level delegate keeps a single DataStore per process for waypoints, tours, defaults,
 * tracks and drafts.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "waypoints")
