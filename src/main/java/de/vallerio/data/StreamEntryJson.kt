/*
 * Mirrors StreamEntry as an all-defaulted class, mapping both fields unchanged in each direction.
 */
package de.vallerio.data

/** JSON representation of a [StreamEntry]. */
data class StreamEntryJson(
    val url: String = "",
    val name: String = ""
) {
    fun toDomain() = StreamEntry(url = url, name = name)

    companion object {
        // An empty name is copied as is.
        fun fromDomain(entry: StreamEntry) = StreamEntryJson(
            url = entry.url,
            name = entry.name
        )
    }
}
