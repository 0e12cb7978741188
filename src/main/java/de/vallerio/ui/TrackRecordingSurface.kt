/*
 * Renders a rounded, slightly translucent status card for GPS track recording, with
 * error-container colours while recording and surface-variant colours otherwise. The header row,
 * the stats line and the elapsed-time line read the passed State objects during composition, so
 * the card recomposes when the recording flag, the track points or the second counter change.
 * Distance comes from trackDistanceMeters over the current points and is shown in metres or
 * kilometres. The clear action is composed only after recording stops with points left, and it
 * hands off to the view model.
 */
package de.vallerio.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallerio.R
import de.vallerio.data.GpsTrackPoint
import de.vallerio.viewmodel.WaypointViewModel

/**
 * Recording status surface for GPS track recording. Displays elapsed time when recording,
 * track statistics (point count + distance), and a "Clear track" button when recording is
 * stopped and a track exists.
 */
@Composable
internal fun AnimatedVisibilityScope.TrackRecordingSurface(
    isRecording: State<Boolean>,
    viewModel: WaypointViewModel,
    currentTrack: State<List<GpsTrackPoint>>,
    elapsedSeconds: MutableLongState,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color =
        if (isRecording.value) {
            // Both branches use alpha 0.93 so the card stays slightly see-through over whatever
            // lies behind it; only the base colour signals recording.
            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.93f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.93f)
        },
        shadowElevation = 4.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header shows a dot in the error colour with the recording label while
                // recording, otherwise a timeline icon with the saved label; both icons are
                // decorative and carry no content description.
                if (isRecording.value) {
                    Icon(
                        Icons.Filled.FiberManualRecord,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.map_track_recording),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                } else {
                    Icon(
                        Icons.Filled.Timeline,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.tertiary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.map_track_saved),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // This is recomputed over the whole point list on every recomposition of this column,
            // since it is not remembered.
            val distance = trackDistanceMeters(currentTrack.value)
            // From 1000 up, kilometres are shown with one decimal, e.g. 1234.6 gives "1.2 km";
            // below that the value is truncated to whole metres, e.g. 850.9 gives "850 m". format
            // uses the default locale, so the decimal separator may be a comma.
            val distStr =
                if (distance >= 1000) {
                    "%.1f km".format(distance / 1000)
                } else {
                    "${distance.toInt()} m"
                }
            // The point count and the formatted distance fill the two placeholders of
            // map_track_stats, in that order.
            Text(
                text =
                stringResource(
                    R.string.map_track_stats,
                    currentTrack.value.size,
                    distStr,
                ),
                style = MaterialTheme.typography.bodySmall,
                color =
                if (isRecording.value) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            // elapsedSeconds is read only inside this branch, so while stopped its changes do not
            // recompose this text; formatElapsed turns the second count into the displayed string.
            if (isRecording.value) {
                Text(
                    text = formatElapsed(elapsedSeconds.longValue),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            // The button appears only once recording has stopped and points remain; as soon as
            // currentTrack is empty it leaves the composition.
            if (!isRecording.value && currentTrack.value.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // The fixed 28 dp height keeps the button compact inside the card.
                TextButton(
                    onClick = { viewModel.clearTrack() },
                    modifier = Modifier.height(28.dp),
                ) {
                    Text(text = stringResource(R.string.map_track_clear))
                }
            }
        }
    }
}
