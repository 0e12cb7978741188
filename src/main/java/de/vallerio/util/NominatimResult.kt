package de.vallerio.util

/** Ein Ergebnis aus der Nominatim-Ortssuche. */
data class NominatimResult(
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
)
