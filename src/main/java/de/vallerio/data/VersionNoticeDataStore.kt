/*
 * Provides the single Preferences DataStore named version_notice_settings that VersionNoticeStore
 * reads and writes.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.versionNoticeDataStore: DataStore<Preferences> by preferencesDataStore(name = "version_notice_settings")
