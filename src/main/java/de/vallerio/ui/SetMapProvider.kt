package de.vallerio.ui

import de.vallerio.data.MapProvider
import de.vallerio.data.MapProviderStore

/** Stores the chosen map provider via [MapProviderStore.setProvider]. */
suspend fun setMapProvider(store: MapProviderStore, provider: MapProvider) {
    // Suspends until the store has set the provider, so call it from a coroutine.
    store.setProvider(provider)
}
