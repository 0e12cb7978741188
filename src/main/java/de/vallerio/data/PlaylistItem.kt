/*
 * Holds one playlist entry: its URI as a string plus its shown name.
 */
package de.vallerio.data

data class PlaylistItem(
    val uriString: String,
    val displayName: String
)
