package de.vallerio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import org.osmdroid.views.MapView

/** Detaches the OSMDroid map view, if any, when the effect is disposed. */
class MapViewDisposer(private val mapViewState: MutableState<MapView?>) : DisposableEffectResult {
    override fun dispose() {
        // A null state means no map view exists, so disposal does nothing.
        mapViewState.value?.onDetach()
    }
}
