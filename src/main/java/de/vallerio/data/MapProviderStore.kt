/*
 * Keeps the chosen map provider as one string preference and exposes it as a flow, turning the
 * stored key back into a MapProvider.
 */
package de.vallerio.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class MapProviderStore(private val context: Context) {

    /**
     * Re-emits on each DataStore change; an unset key reaches fromKey as null.
     */
    val provider: Flow<MapProvider> =
        context.mapProviderDataStore.data.map { prefs ->
            MapProvider.fromKey(prefs[KEY_PROVIDER])
        }

    suspend fun currentProvider(): MapProvider = provider.first()

    suspend fun setProvider(provider: MapProvider) {
        context.mapProviderDataStore.edit { prefs ->
            prefs[KEY_PROVIDER] = provider.key
        }
    }

    private companion object {
        val KEY_PROVIDER = stringPreferencesKey("selected_map_provider")
    }
}
