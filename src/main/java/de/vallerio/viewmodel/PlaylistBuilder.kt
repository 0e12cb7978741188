/*
 * Builds the audio library from each tour's local playlist and from waypoint sounds, skipping
 * blank URIs and duplicates, sorted by name.
 */
package de.vallerio.viewmodel

import de.vallerio.data.PlaylistItem
import de.vallerio.data.TourAudioSettings
import de.vallerio.data.Waypoint

internal fun buildPlaylist(
    waypoints: List<Waypoint>,
    tourSettings: Map<String, TourAudioSettings>,
): List<PlaylistItem> {
    val items = mutableListOf<PlaylistItem>()
    tourSettings.values.forEach { s ->
        s.localPlaylist.filter { it.uriString.isNotBlank() }.forEach { items += it }
    }
    waypoints.filter { it.soundUri.isNotBlank() }.forEach { wp ->
        val name = wp.soundName.ifBlank {
            wp.soundUri.substringAfterLast('/').substringAfterLast(':')
        }
        items += PlaylistItem(wp.soundUri, name)
    }
    // distinctBy keeps the first item seen, so a tour playlist entry wins over a waypoint sound
    // with the same URI. The sort ignores case.
    return items
        .distinctBy { it.uriString }
        .sortedBy { it.displayName.lowercase() }
}
