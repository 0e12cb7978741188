/*
 * Immutable record of a geographic point with a trigger radius, an attached sound, a tour grouping
 * and optional play-count and time-window limits; every field has a default, so partial
 * construction works.
 */
package de.vallerio.data

import java.util.UUID

/**
 * Each construction without an explicit id draws a fresh random UUID, while copy() keeps the
 * existing id unless one is passed.
 */
data class Waypoint(
    val id: String           = UUID.randomUUID().toString(),
    val name: String         = "",
    val latitude: Double     = 0.0,
    val longitude: Double    = 0.0,
    val radiusMeters: Float  = 50f,     // Trigger-Radius in Metern
    val soundUri: String     = "",      // Content-URI als String (persistierbar)
    val soundName: String    = "",      // Anzeigename der Datei
    val isActive: Boolean    = true,
    val tourName: String = DEFAULT_TOUR_NAME,
    val playbackMode: PlaybackMode = PlaybackMode.EVERY_ENTRY,
    val maxPlayCount: Int? = null,
    val playCount: Int = 0,
    val scheduleEnabled: Boolean = false,
    val scheduleStartMillis: Long? = null,
    val scheduleEndMillis: Long? = null,
    val allowedStartMinutes: Int? = null,
    val allowedEndMinutes: Int? = null
) {
    companion object {
        /**
         * Tour name assigned when none is given.
         */
        const val DEFAULT_TOUR_NAME = "Standard"
    }
}
