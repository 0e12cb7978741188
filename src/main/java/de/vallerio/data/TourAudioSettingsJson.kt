package de.vallerio.data

data class TourAudioSettingsJson(
    val enabled: Boolean = false,
    val sourceType: String = "LOCAL_PLAYLIST",
    val localPlaylist: List<PlaylistItemJson> = emptyList(),
    val streamPlaylist: List<StreamEntryJson>? = null,
    val streamUrl: String? = null,
    val behavior: String = "PAUSE_RESUME",
    val fadeDurationMs: Long = 1500L,
    val duckVolume: Float = 0.25f,
    val shuffle: Boolean = false,
    val autoStartAfterWaypoint: Boolean = false
) {
    fun toDomain(): TourAudioSettings = TourAudioSettings(
        enabled = enabled,
        sourceType = runCatching { MusicSourceType.valueOf(sourceType) }.getOrDefault(MusicSourceType.LOCAL_PLAYLIST),
        localPlaylist = localPlaylist.map { it.toDomain() },
        streamPlaylist = streamPlaylist?.map { it.toDomain() } ?: emptyList(),
        streamUrl = streamUrl,
        behavior = runCatching { WaypointMusicBehavior.valueOf(behavior) }.getOrDefault(WaypointMusicBehavior.PAUSE_RESUME),
        fadeDurationMs = fadeDurationMs,
        duckVolume = duckVolume,
        shuffle = shuffle,
        autoStartAfterWaypoint = autoStartAfterWaypoint
    )

    companion object {
        // Writes streamPlaylist as a list that may be empty but is never null, and keeps streamUrl
        // as is, so unmigrated settings serialize both fields.
        fun fromDomain(s: TourAudioSettings): TourAudioSettingsJson = TourAudioSettingsJson(
            enabled = s.enabled,
            sourceType = s.sourceType.name,
            localPlaylist = s.localPlaylist.map { PlaylistItemJson.fromDomain(it) },
            streamPlaylist = s.streamPlaylist.map { StreamEntryJson.fromDomain(it) },
            streamUrl = s.streamUrl,
            behavior = s.behavior.name,
            fadeDurationMs = s.fadeDurationMs,
            duckVolume = s.duckVolume,
            shuffle = s.shuffle,
            autoStartAfterWaypoint = s.autoStartAfterWaypoint
        )
    }
}
