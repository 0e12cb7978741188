package de.vallerio.data

/**
 * Type of audio source.
 *
 * - LOCAL_PLAYLIST: a local playlist.
 * - STREAM_URL: an online media/audio stream URL.
 */
enum class MusicSourceType {
    LOCAL_PLAYLIST,
    STREAM_URL
}
