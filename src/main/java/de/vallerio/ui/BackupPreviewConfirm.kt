/*
 * Wraps a backup preview and four Boolean toggle states in a no-argument function object, usable
 * wherever a () -> Unit callback is expected.
 */
package de.vallerio.ui

import androidx.compose.runtime.MutableState

import de.vallerio.viewmodel.WaypointViewModel

class BackupPreviewConfirm(
    private val model: WaypointViewModel,
    private val preview: WaypointViewModel.BackupPreview,
    private val toursAndWaypoints: MutableState<Boolean>,
    private val trackDrafts: MutableState<Boolean>,
    private val mediaAndAtmo: MutableState<Boolean>,
    private val settings: MutableState<Boolean>
) : () -> Unit {
    /**
     * The toggles are passed on as MutableState holders rather than copied Boolean values, so
     * backupPreviewOnConfirm receives the live state objects.
     */
    override operator fun invoke() = backupPreviewOnConfirm(
        model = model,
        preview = preview,
        toursAndWaypoints = toursAndWaypoints,
        trackDrafts = trackDrafts,
        mediaAndAtmo = mediaAndAtmo,
        settings = settings
    )
}
