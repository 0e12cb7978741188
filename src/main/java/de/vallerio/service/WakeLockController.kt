package de.vallerio.service

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import de.vallerio.data.WakeLockMode
import de.vallerio.data.WakeLockSettings

/**
 * Aktiviert/deaktiviert [android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON]
 * entsprechend des vom Nutzer gewählten [WakeLockMode]-Settings, des
 * App-Lebenszyklus (Activity onResume / onPause) und – im Modus
 * [WakeLockMode.ACTIVE_TOUR] – des Tour-Aktiv-Zustands.
 */
class WakeLockController(
    private val activity: Activity,
) {

    /** Aktueller Modus. */
    var currentMode: WakeLockMode = WakeLockMode.NEVER
        private set

    /** Spiegelt, ob die App gerade im Vordergrund ist. */
    private var attached: Boolean = false

    /** Spiegelt, ob eine Tour gerade aktiv ist. */
    private var tourActive: Boolean = false

    /** Wendet ein neues Settings-Modell an; evaluiert den Flag-Zustand direkt neu. */
    fun applySettings(settings: WakeLockSettings) {
        currentMode = settings.mode
        reevaluate()
    }

    /** Meldet eine Änderung des Tour-Aktiv-Status; unveränderte Werte werden ignoriert. */
    fun setTourActive(active: Boolean) {
        // Repeated reports of the same state cause no window call.
        if (tourActive == active) return
        tourActive = active
        reevaluate()
    }

    /** Aufzurufen, wenn die Activity in den Vordergrund kommt. */
    fun onActivityResumed() {
        attached = true
        reevaluate()
    }

    /** Aufzurufen, wenn die Activity den Vordergrund verlässt. */
    fun onActivityPaused() {
        // Clears without checking the mode, so leaving the foreground ends keep-screen-on in every
        // mode.
        attached = false
        clearFlag()
    }

    private fun shouldKeepOn(): Boolean =
        when (currentMode) {
            WakeLockMode.NEVER -> false
            WakeLockMode.APP_FOREGROUND -> true
            WakeLockMode.ACTIVE_TOUR -> tourActive
        }

    private fun reevaluate() {
        // While the app is not in the foreground, the flag is always cleared in every mode.
        // Settings or tour changes made then take effect at the next onActivityResumed.
        if (!attached) {
            clearFlag()
            return
        }
        if (shouldKeepOn()) setFlag() else clearFlag()
    }

    /** `addFlags`/`clearFlags` sind Window-APIs und werden daher auf dem UI-Thread ausgeführt. */
    private fun setFlag() {
        runCatching {
            // runOnUiThread runs at once on the UI thread and otherwise posts, so the change may
            // land later. Posted set and clear calls keep their order.
            activity.runOnUiThread {
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }.onFailure { Log.w(TAG, "Konnte KEEP_SCREEN_ON nicht aktivieren", it) }
    }

    private fun clearFlag() {
        runCatching {
            activity.runOnUiThread {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }.onFailure { Log.w(TAG, "Konnte KEEP_SCREEN_ON nicht entfernen", it) }
    }

    companion object {
        private const val TAG = "WakeLockController"
    }
}
