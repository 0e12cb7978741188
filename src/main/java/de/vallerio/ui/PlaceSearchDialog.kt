/*
 * Provides a place-search dialog and a pin bitmap for marking places on a map. The dialog keeps
 * the query, loading flag, failure flag and results in remembered state. runSearch is fired by the
 * button or the keyboard's search action. It starts a coroutine that calls NominatimClient.search
 * and writes back the outcome, which recomposes the status line and the result list. Picking a
 * result only calls onResultSelected, and closing is left to the caller. makeSearchPinBitmap is
 * independent of the dialog and draws with Android's Canvas.
 */
package de.vallerio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.util.NominatimClient
import de.vallerio.util.NominatimResult
import kotlinx.coroutines.launch

/**
 * Searches a place by name through [NominatimClient] and lists the hits; tapping one hands it to
 * [onResultSelected]. Used by the map screen and the draft editor.
 */
@Composable
fun PlaceSearchDialog(
    onDismiss: () -> Unit,
    onResultSelected: (NominatimResult) -> Unit,
) {
    val context = LocalContext.current
    // Coroutines started in this scope are cancelled when the dialog leaves composition, so a
    // search still running is dropped along with it.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // null until the first search has answered.
    var results by remember { mutableStateOf<List<NominatimResult>?>(null) }

    // The guard refuses blank queries and any new search while one is running, so the button and
    // the keyboard action cannot overlap requests.
    val runSearch: () -> Unit = {
        if (query.isNotBlank() && !loading) {
            // Earlier results are not cleared here, so they stay listed under the loading text
            // until the new answer replaces them.
            loading = true
            // Clears an earlier failure so that a retry shows the loading text instead of the old
            // error.
            failed = false
            scope.launch {
                try {
                    results = NominatimClient.search(context, query)
                } catch (e: Exception) {
                    // Any exception drops the earlier results, which leaves only the error line
                    // and the attribution visible.
                    results = null
                    failed = true
                }
                // Runs after both success and failure, which re-enables the button and the
                // keyboard search.
                loading = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = runSearch, enabled = query.isNotBlank() && !loading) {
                Text(stringResource(R.string.search_place_action))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.search_place_close)) }
        },
        title = { Text(stringResource(R.string.search_place_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(R.string.search_place_query_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The first match wins: loading outranks failure. The no-results note needs an
                // answered empty list, because results is null before the first answer and after a
                // failure.
                when {
                    loading -> Text(stringResource(R.string.search_place_loading))
                    failed -> Text(stringResource(R.string.search_place_error), color = MaterialTheme.colorScheme.error)
                    results?.isEmpty() == true -> Text(stringResource(R.string.search_place_no_results))
                }
                // orEmpty lists nothing while results is null.
                results.orEmpty().forEach { result ->
                    Text(
                        result.displayName,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onResultSelected(result) }
                            .padding(vertical = 6.dp),
                    )
                    HorizontalDivider()
                }
                // The attribution is shown whatever the search state, below any results.
                Text(
                    stringResource(R.string.search_place_attribution),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        },
    )
}

/**
 * Draws the search-result pin as a [sizePx] square [Bitmap]: a red head with a white dot and a
 * point whose tip is the bottom centre, so markers anchor it at (0.5, 1.0).
 */
fun makeSearchPinBitmap(sizePx: Int): Bitmap {
    // Pixels outside the drawn shapes stay transparent, so only the pin shows on the map.
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val cx = sizePx / 2f
    // The head radius is 28% of the size, and its centre sits 4% of the size below its top edge.
    // For sizePx 100, r is 28 and cy is 32, so the head spans y 4 to 60.
    val r = sizePx * 0.28f
    val cy = r + sizePx * 0.04f
    paint.style = Paint.Style.FILL
    paint.color = 0xFFD32F2F.toInt()
    val point = Path().apply {
        // The base corners sit 0.8 r across and 0.6 r down from the head centre, which puts them
        // exactly on the circle. For sizePx 100 the base runs from x 27.6 to 72.4 at y 48.8, and
        // the tip is at (50, 100).
        moveTo(cx - r * 0.8f, cy + r * 0.6f)
        lineTo(cx + r * 0.8f, cy + r * 0.6f)
        lineTo(cx, sizePx.toFloat())
        close()
    }
    canvas.drawPath(point, paint)
    // The circle is drawn after the triangle, so it covers the base edge and the outline looks
    // seamless.
    canvas.drawCircle(cx, cy, r, paint)
    paint.color = 0xFFFFFFFF.toInt()
    // The white dot has radius 0.4 r, which is 11.2 pixels for sizePx 100.
    canvas.drawCircle(cx, cy, r * 0.4f, paint)
    return bmp
}
