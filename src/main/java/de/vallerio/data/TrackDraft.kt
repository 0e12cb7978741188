/*
 * Immutable GPS track draft whose id and both timestamps default to a new random UUID and the
 * current time when it is constructed.
 */
package de.vallerio.data

import java.util.UUID

data class TrackDraft(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val sourceTourName: String = "Standard",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val points: List<GpsTrackPoint> = emptyList(),
    val markedIndexes: List<Int> = emptyList(),
    val notes: String = ""
) {
    /**
     * Both counts are recomputed from their lists on each read.
     */
    val pointCount: Int get() = points.size
    val markedCount: Int get() = markedIndexes.size
}
