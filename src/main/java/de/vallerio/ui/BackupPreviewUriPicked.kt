package de.vallerio.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import de.vallerio.viewmodel.WaypointViewModel

/**
 * Adapts a (Uri) -> Unit result callback to onBackupUriPicked. The picked Uri is the only argument
 * not fixed at construction.
 */
class BackupPreviewUriPicked(
    private val model: WaypointViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>
) : (Uri) -> Unit {
    override operator fun invoke(uri: Uri) = onBackupUriPicked(
        model = model,
        state = state,
        state1 = state1,
        state2 = state2,
        state3 = state3,
        uri = uri
    )
}
