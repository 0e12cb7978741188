/*
 * Shows a one-time notice dialog after an app update by comparing the stored dismissed version
 * code with the current app version code. The store's flow is collected as state, and a
 * LaunchedEffect turns that comparison into the local visibility flag. Pressing the confirm button
 * hides the dialog. If the checkbox is ticked, it also writes the current version code in a
 * coroutine, so later comparisons keep the dialog hidden.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.data.VersionNoticeStore
import de.vallerio.util.AppVersion
import kotlinx.coroutines.launch

@Composable
fun VersionNoticeDialogHost() {
    val context = LocalContext.current
    // The store is built on the application context and remembered per context, so recompositions
    // reuse one instance instead of creating a new store each time.
    val store = remember(context) {
        VersionNoticeStore(context.applicationContext)
    }
    val version = remember(context) {
        AppVersion.get(context)
    }
    // The -1L initial value is the sentinel the effect below checks, so nothing is decided before
    // the stored code has actually been read.
    val dismissedVersionCode by store.dismissedVersionCode.collectAsState(initial = -1L)
    val scope = rememberCoroutineScope()

    // Starts false so the dialog never flashes while the stored code is still loading.
    var visible by remember { mutableStateOf(false) }
    var dontShowAgain by remember { mutableStateOf(false) }

    // Reruns whenever either code changes. For example, stored 41 and current 42 sets visible to
    // true, while stored 42 and current 42 sets it to false.
    LaunchedEffect(dismissedVersionCode, version.versionCode) {
        // -1 is the initial value before the stored code has been read
        if (dismissedVersionCode < 0L) return@LaunchedEffect
        visible = dismissedVersionCode < version.versionCode
    }

    // Returning early leaves the AlertDialog out of the composition entirely.
    if (!visible) return

    // Back or outside taps only clear the local flag and write nothing to the store, so the notice
    // can appear again the next time this host enters composition.
    AlertDialog(
        onDismissRequest = { visible = false },
        title = {
            Text(text = stringResource(id = R.string.version_notice_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(id = R.string.version_notice_heading, version.display),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(id = R.string.version_notice_body),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = dontShowAgain,
                        onCheckedChange = { dontShowAgain = it }
                    )
                    Text(
                        text = stringResource(id = R.string.version_notice_dont_show_again),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (dontShowAgain) {
                        // The flag is cleared without waiting for this write. When the write is
                        // stored, the flow emits the equal code, and the effect keeps visible
                        // false because 42 is not less than 42.
                        scope.launch {
                            store.setDismissedVersionCode(version.versionCode)
                        }
                    }
                    visible = false
                }
            ) {
                Text(text = stringResource(id = R.string.version_notice_ok))
            }
        }
    )
}
