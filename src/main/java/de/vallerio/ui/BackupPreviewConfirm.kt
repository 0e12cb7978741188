package de.vallerio.ui

import androidx.compose.runtime.MutableState

import de.vallerio.viewmodel.WaypointViewModel

/**
 * Fixes the model, the preview and four states now, so a no-argument confirm callback can run
 * backupPreviewOnConfirm later.
 */
class BackupPreviewConfirm(
    private val model: WaypointViewModel,
    private val preview: WaypointViewModel.BackupPreview,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>
) : () -> Unit {
    override operator fun invoke() = backupPreviewOnConfirm(
        model = model,
        preview = preview,
        state = state,
        state1 = state1,
        state2 = state2,
        state3 = state3
    )
}
