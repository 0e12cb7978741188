package de.vallerio.data

enum class PlaybackMode { 
    EVERY_ENTRY, // Jedes Mal wenn man den Zielbereich betritt
    ONCE,         // Nur einmal
    /**
     * The limit for this mode is not stored in this enum.
     */
    LIMITED_COUNT   // Begrenzte Anzahl
}
