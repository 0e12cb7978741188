package de.vallerio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.vallerio.data.WakeLockSettingsStore
import de.vallerio.service.WakeLockController
import de.vallerio.ui.MapScreen
import de.vallerio.ui.TrackDraftEditorScreen
import de.vallerio.ui.TrackDraftListScreen
import de.vallerio.ui.VersionNoticeDialogHost
import de.vallerio.ui.WaypointListScreen
import de.vallerio.ui.theme.ValleRioTheme
import de.vallerio.viewmodel.WaypointViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var wakeLockController: WakeLockController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wakeLockController = WakeLockController(this)
        lifecycleScope.launch {
            WakeLockSettingsStore(applicationContext).settings.collect { wakeLockController.applySettings(it) }
        }
        setContent {
            ValleRioTheme {
                VersionNoticeDialogHost()
                val viewModel: WaypointViewModel = viewModel()
                val serviceRunning by viewModel.serviceRunning.collectAsState()
                LaunchedEffect(serviceRunning) { wakeLockController.setTourActive(serviceRunning) }
                var screen by rememberSaveable { mutableStateOf("home") }
                BackHandler(screen != "home") { screen = if (screen.startsWith("draft:")) "drafts" else "home" }
                when {
                    screen == "home" -> WaypointListScreen(viewModel, onOpenMap = { screen = "map" }, onOpenDrafts = { screen = "drafts" })
                    screen == "map" -> MapScreen(viewModel, onNavigateBack = { screen = "home" })
                    screen == "drafts" -> TrackDraftListScreen(viewModel, onOpenDraft = { screen = "draft:$it" }, onNavigateBack = { screen = "home" })
                    screen.startsWith("draft:") -> TrackDraftEditorScreen(viewModel, screen.removePrefix("draft:"), onNavigateBack = { screen = "drafts" })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        wakeLockController.onActivityResumed()
    }

    override fun onPause() {
        wakeLockController.onActivityPaused()
        super.onPause()
    }
}
