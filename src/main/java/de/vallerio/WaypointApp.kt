/*
 * Registers the low-importance notification channel for the background waypoint service when the
 * application starts. onCreate sets up the channel right after the base call, before any activity
 * or service runs.
 */
package de.vallerio

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class WaypointApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val channel = NotificationChannel(
            "waypoint_service_channel",
            "Wegpunkt-Ortungsdienst",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Läuft im Hintergrund, um Wegpunkte zu erkennen"
            setShowBadge(false)
        }

        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every start.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }
}
