package de.vallerio.ui

import androidx.compose.runtime.Composer

import de.vallerio.viewmodel.WaypointViewModel

// Restart callback that composes the backup preview content again with the captured arguments.
class BackupPreviewContent(
    private val preview: WaypointViewModel.BackupPreview,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val flag7: Boolean,
    private val flag8: Boolean,
    private val onAction1: (Any?) -> Unit,
    private val onAction2: (Any?) -> Unit,
    private val onAction3: (Any?) -> Unit,
    private val onAction4: (Any?) -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val value1: Int,
    private val value2: Int
) : (Composer, Int) -> Unit {
    /**
     * Every captured argument is passed through unchanged, so the restarted composition sees the
     * same values as the first one. Only the composer and the changed bits come from the restart
     * call itself, not from construction.
     */
    override operator fun invoke(composer: Composer, changed: Int) = backupPreviewContent(
        preview = preview,
        flag1 = flag1,
        flag2 = flag2,
        flag3 = flag3,
        flag4 = flag4,
        flag5 = flag5,
        flag6 = flag6,
        flag7 = flag7,
        flag8 = flag8,
        onAction1 = onAction1,
        onAction2 = onAction2,
        onAction3 = onAction3,
        onAction4 = onAction4,
        onAction5 = onAction5,
        onAction6 = onAction6,
        value1 = value1,
        value2 = value2,
        composer = composer,
        changed = changed
    )
}
