package de.vallerio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import de.vallerio.ui.VersionNoticeDialogHost
import de.vallerio.ui.theme.ValleRioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ValleRioTheme {
                VersionNoticeDialogHost()
                Surface { Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge) }
            }
        }
    }
}
