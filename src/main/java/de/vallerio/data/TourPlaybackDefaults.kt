package de.vallerio.data

/**
 * Default playback settings for a tour.
 *
 * @property tourName The name of the tour these settings belong to
 * @property playbackMode The default playback mode for waypoints in this tour
 * @property maxPlayCount The default maximum play count
 */
data class TourPlaybackDefaults(
    val tourName: String = "Standard",
    val playbackMode: PlaybackMode = PlaybackMode.EVERY_ENTRY,
    val maxPlayCount: Int = 3
)
