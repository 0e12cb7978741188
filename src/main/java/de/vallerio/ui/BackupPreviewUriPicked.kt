/*
 * Adapts a chosen document Uri into a call to onBackupUriPicked, bundling it with the view model
 * and four Boolean toggle states fixed at construction.
 */
package de.vallerio.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import de.vallerio.viewmodel.WaypointViewModel

class BackupPreviewUriPicked(
    private val model: WaypointViewModel,
    private val toursAndWaypoints: MutableState<Boolean>,
    private val trackDrafts: MutableState<Boolean>,
    private val mediaAndAtmo: MutableState<Boolean>,
    private val settings: MutableState<Boolean>
) : (Uri) -> Unit {
    /**
     * The Uri is the only per-call input. Each instance always forwards the same model and state
     * holders, so one object serves repeated picks.
     */
    override operator fun invoke(uri: Uri) = onBackupUriPicked(
        model = model,
        toursAndWaypoints = toursAndWaypoints,
        trackDrafts = trackDrafts,
        mediaAndAtmo = mediaAndAtmo,
        settings = settings,
        uri = uri
    )
}
