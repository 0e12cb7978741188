package de.vallerio.data

/**
 * A single online audio/media stream URL, together with an optional user-defined
 * display name.
 */
data class StreamEntry(
    val url: String,
    val name: String = ""
)
