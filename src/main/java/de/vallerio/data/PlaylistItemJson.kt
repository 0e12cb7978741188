/*
 * Mirrors PlaylistItem with defaulted fields, converting in both directions field by field.
 */
package de.vallerio.data

/** JSON-Repräsentation eines [PlaylistItem]. */
data class PlaylistItemJson(
    val uriString: String = "",
    val displayName: String = ""
) {
    /**
     * Copies both strings unchanged, so empty defaults carry through.
     */
    fun toDomain() = PlaylistItem(uriString, displayName)

    companion object {
        fun fromDomain(item: PlaylistItem) = PlaylistItemJson(
            uriString = item.uriString,
            displayName = item.displayName
        )
    }
}
