/*
 * Holds one GPS fix; the timestamp defaults to wall-clock milliseconds at construction.
 */
package de.vallerio.data

data class GpsTrackPoint(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val timestamp: Long = System.currentTimeMillis(),
)
