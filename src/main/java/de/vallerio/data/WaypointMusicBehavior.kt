/*
 * Four named options for how waypoint playback treats music.
 */
package de.vallerio.data

enum class WaypointMusicBehavior {
    PAUSE_RESUME,
    FADE_OUT_IN,
    DUCK_UNDERLAY,
    CONTINUE_UNDERLAY
}
