/*
 * Checks WaypointRepository against its real DataStore under Robolectric: waypoint upsert and
 * delete, per-tour play counts and playback modes, tour defaults and track drafts, plus
 * MapProviderStore persistence. Each test body runs in runBlocking and reads results back as the
 * first value of the repository's flows.
 */
package de.vallerio.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.vallerio.repository.WaypointRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaypointStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = WaypointRepository(ctx)

    // The DataStore delegate lives as long as the process, so each test starts from empty lists.
    @Before
    fun clear() = runBlocking {
        repo.saveAll(emptyList())
        // Drafts have no bulk setter here, so each draft the last test left is deleted by its id.
        repo.trackDrafts.first().forEach { repo.deleteTrackDraft(it.id) }
    }

    @Test
    fun upsertReplacesBySameIdAndDeleteRemoves() = runBlocking {
        val a = Waypoint(name = "A")
        val b = Waypoint(name = "B")
        repo.upsert(a)
        repo.upsert(b)
        repo.upsert(a.copy(name = "A2"))
        // Upserting a known id replaces in place: A keeps the first position with its new name,
        // and B stays second.
        assertEquals(listOf("A2", "B"), repo.waypoints.first().map { it.name })
        repo.delete(a.id)
        assertEquals(listOf(b), repo.waypoints.first())
    }

    @Test
    fun playCountsIncrementAndResetPerTour() = runBlocking {
        val t1 = Waypoint(tourName = "Alpen", playCount = 0)
        val t2 = Waypoint(tourName = "Alpen", playCount = 3)
        val std = Waypoint(tourName = "", playCount = 5)
        repo.saveAll(listOf(t1, t2, std))

        // Returns the updated waypoint, 0 + 1 = 1 here, and null for an id that is not stored.
        assertEquals(1, repo.incrementPlayCount(t1.id)?.playCount)
        assertNull(repo.incrementPlayCount("unknown"))
        // Returns how many waypoints were reset: both Alpen ones, while the untoured one keeps 5.
        assertEquals(2, repo.resetPlayCountsForTour("Alpen"))
        assertEquals(listOf(0, 0, 5), repo.waypoints.first().map { it.playCount })
        // A blank tour name belongs to "Standard".
        assertEquals(1, repo.resetPlayCountsForTour("Standard"))
        assertEquals(0, repo.waypoints.first()[2].playCount)
    }

    @Test
    fun playbackModeAppliesToTheTourOnly() = runBlocking {
        val a = Waypoint(tourName = "Alpen", playCount = 2)
        val other = Waypoint(tourName = "Nord", playCount = 4)
        repo.saveAll(listOf(a, other))

        // Returns 1 since only one waypoint belongs to Alpen; resetCounts turns its count of 2
        // into 0.
        assertEquals(1, repo.applyPlaybackModeForTour("Alpen", PlaybackMode.LIMITED_COUNT, 4, resetCounts = true))
        val (a1, o1) = repo.waypoints.first()
        assertEquals(Triple(PlaybackMode.LIMITED_COUNT, 4, 0), Triple(a1.playbackMode, a1.maxPlayCount, a1.playCount))
        // The Nord waypoint equals the saved object, so no field of another tour changes.
        assertEquals(other, o1)

        // Only LIMITED_COUNT keeps a limit; counts stay without resetCounts.
        repo.applyPlaybackModeForTour("Nord", PlaybackMode.ONCE, 4, resetCounts = false)
        val o2 = repo.waypoints.first()[1]
        assertEquals(Triple(PlaybackMode.ONCE, null, 4), Triple(o2.playbackMode, o2.maxPlayCount, o2.playCount))
    }

    @Test
    fun tourDefaultsFallBackToFreshDefaults() = runBlocking {
        // An unknown tour yields fresh defaults carrying just its name, not null.
        assertEquals(TourPlaybackDefaults("Neu"), repo.getTourDefaults("Neu"))
        val saved = TourPlaybackDefaults("Alpen", PlaybackMode.LIMITED_COUNT, 7)
        repo.saveTourDefaults("Alpen", saved)
        assertEquals(saved, repo.getTourDefaults("Alpen"))
        // Saved defaults also show in the tourDefaults flow's map under their tour name.
        assertEquals(saved, repo.tourDefaults.first()["Alpen"])
    }

    @Test
    fun draftsUpsertAndDelete() = runBlocking {
        val d1 = TrackDraft(name = "Eins", points = listOf(GpsTrackPoint(47.0, 11.0, 1L)))
        val d2 = TrackDraft(name = "Zwei")
        repo.addTrackDraft(d1)
        repo.upsertTrackDraft(d2)
        repo.upsertTrackDraft(d1.copy(markedIndexes = listOf(0)))
        // Both add and upsert append new drafts; upserting d1 again replaces it in first place
        // with the marked index.
        assertEquals(listOf(d1.copy(markedIndexes = listOf(0)), d2), repo.trackDrafts.first())
        repo.deleteTrackDraft(d1.id)
        assertEquals(listOf(d2), repo.trackDrafts.first())
    }

    @Test
    fun mapProviderChoiceIsKept() = runBlocking {
        val store = MapProviderStore(ctx)
        store.setProvider(MapProvider.ESRI_SATELLITE)
        // A new MapProviderStore instance reads the choice, so it was persisted rather than held
        // by the first object.
        assertEquals(MapProvider.ESRI_SATELLITE, MapProviderStore(ctx).currentProvider())
        // An unknown key falls back to MapProvider.DEFAULT.
        assertEquals(MapProvider.DEFAULT, MapProvider.fromKey("gibt-es-nicht"))
    }
}
