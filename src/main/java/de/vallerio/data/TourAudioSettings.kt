/*
 * Holds a tour's music settings and reconciles the single streamUrl field with the streamPlaylist
 * list. effectiveStreamPlaylist reads whichever form is present without changing anything, while
 * migrated returns a copy with the URL moved into the list.
 */
package de.vallerio.data

data class TourAudioSettings(
    val enabled: Boolean = false,
    val sourceType: MusicSourceType = MusicSourceType.LOCAL_PLAYLIST,
    val localPlaylist: List<PlaylistItem> = emptyList(),
    val streamPlaylist: List<StreamEntry> = emptyList(),
    val streamUrl: String? = null,
    val behavior: WaypointMusicBehavior = WaypointMusicBehavior.PAUSE_RESUME,
    val fadeDurationMs: Long = 1500L,
    val duckVolume: Float = 0.25f,
    val shuffle: Boolean = false,
    val autoStartAfterWaypoint: Boolean = false
) {
    val effectiveStreamPlaylist: List<StreamEntry>
        get() = when {
            streamPlaylist.isNotEmpty() -> streamPlaylist
            // A non-blank streamUrl counts only when streamPlaylist is empty; for example, an
            // empty list plus one URL yields a one-entry list.
            !streamUrl.isNullOrBlank() -> listOf(StreamEntry(streamUrl, ""))
            else -> emptyList()
        }

    fun migrated(): TourAudioSettings {
        // When streamPlaylist already has entries, this is returned unchanged, so any streamUrl is
        // kept but ignored by effectiveStreamPlaylist.
        return if (streamPlaylist.isEmpty() && !streamUrl.isNullOrBlank()) {
            copy(
                streamUrl = null,
                streamPlaylist = listOf(StreamEntry(streamUrl, ""))
            )
        } else this
    }
}
