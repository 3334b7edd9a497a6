/*
 * Drives PreferencesRepository through its persisted settings. These include profiles and the
 * active profile, and the per-profile watchlist, continue-watching, reminders, dismissed
 * notifications and recent searches. They also include the API key, stream server, captions,
 * update state and watchlist view. Every test starts from a store emptied by clearStore, because
 * the store lives for the whole process. Several tests open a second repository on the same
 * context to show that values come from the store and not from the first instance's in-memory
 * caches. Per-profile data is written after setActiveProfile, and switching to the kids profile
 * shows that each list belongs to one profile.
 */
package com.dalmetix.mobile.data.local

import android.app.Application
import android.content.Context
import com.dalmetix.mobile.clearStore
import androidx.test.core.app.ApplicationProvider
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesRepository(context, "")

    /**
     * The movie and the show share id 438631 but differ in media, which lets the tests show that
     * lookups key on media and id together.
     */
    private val dune = SavedTitle(id = 438631, media = "movie", name = "Dune", posterUrl = null, year = "2021")
    private val duneTv = dune.copy(media = "tv", name = "Dune: Prophecy")

    @Before
    fun emptyStore() = clearStore(context)

    @Test
    fun createsProfilesUpToTheLimitAndUpdatesAndDeletesThem() = runBlocking {
        // A fresh store holds two built-in profiles, the default one and Kids.
        assertEquals(listOf("You", "Kids"), prefs.profiles().map { it.name })
        // A blank name is refused, and other names are stored trimmed.
        assertNull(prefs.createProfile("   "))
        val ana = prefs.createProfile("  Ana  ")!!
        assertNotNull(prefs.createProfile("Ben"))
        // Four profiles fill the device.
        assertNull(prefs.createProfile("Cy"))
        // New profiles are placed before Kids, which stays last.
        assertEquals(listOf("You", "Ana", "Ben", "Kids"), prefs.profilesFlow.first().map { it.name })

        // updateProfile returns the changed profile and persists it, and an unknown id gives null.
        val renamed = prefs.updateProfile(ana.id, "Anna", "seed-1", "adventurer")!!
        assertEquals(listOf("Anna", "seed-1", "adventurer"), listOf(renamed.name, renamed.avatarSeed, renamed.avatarStyle))
        assertEquals(renamed, prefs.profiles().first { it.id == ana.id })
        assertNull(prefs.updateProfile("nobody", "X", ""))

        assertTrue(prefs.deleteProfile(ana.id))
        assertEquals(listOf("You", "Ben", "Kids"), prefs.profiles().map { it.name })
    }

    @Test
    fun refusesToDeleteKidsAndTheLastProfile() = runBlocking {
        // With only default and Kids present, neither may be deleted, and deleting an unknown id
        // returns false without changing the list.
        assertFalse(prefs.deleteProfile(PreferencesRepository.KIDS_PROFILE_ID))
        assertFalse(prefs.deleteProfile("default"))
        assertFalse(prefs.deleteProfile("nobody"))
        assertEquals(listOf("default", "kids"), prefs.profiles().map { it.id })
    }

    @Test
    fun activeProfileIsPersistedAndDrivesKidsMode() = runBlocking {
        // No profile is active until one is set.
        assertNull(prefs.activeProfile())
        prefs.setActiveProfile("kids")
        assertTrue(prefs.kidsMode())
        // An unknown id is not stored, since the reopened instance below still reads kids.
        prefs.setActiveProfile("nobody")

        // A new instance reads the stored id, and reading it fills the cache kidsMode() uses.
        val reopened = PreferencesRepository(context, "")
        // This is false even though kids is stored, because the new instance's cache is still
        // empty.
        assertFalse(reopened.kidsMode())
        assertEquals("kids", reopened.activeProfileFlow.first()?.id)
        assertTrue(reopened.kidsMode())
        assertEquals("kids", reopened.activeProfileCached()?.id)

        reopened.clearActiveProfile()
        // Clearing through one instance is seen by the other when it reads the store.
        assertNull(prefs.activeProfile())
        assertFalse(reopened.kidsMode())

        // Deleting the active profile leaves none active.
        val ana = prefs.createProfile("Ana")!!
        prefs.setActiveProfile(ana.id)
        assertTrue(prefs.deleteProfile(ana.id))
        // Deleting the active profile clears both the cached and the stored active id.
        assertNull(prefs.activeProfileCached())
        assertFalse(prefs.hasActiveProfile())
    }

    @Test
    fun watchlistBelongsToTheActiveProfile() = runBlocking {
        prefs.setActiveProfile("default")
        assertTrue(prefs.toggleWatchlist(dune))
        assertTrue(prefs.toggleWatchlist(duneTv))
        assertTrue(prefs.isSaved("movie", dune.id))
        // The newest save comes first.
        assertEquals(listOf(duneTv, dune), prefs.watchlistFlow.first())

        prefs.setActiveProfile("kids")
        assertFalse(prefs.isSaved("movie", dune.id))
        assertTrue(prefs.watchlistFlow.first().isEmpty())

        prefs.setActiveProfile("default")
        // Toggling a saved title removes it; removal matches media as well as id.
        assertFalse(prefs.toggleWatchlist(dune))
        // Removing a title that the toggle already removed changes nothing.
        prefs.removeFromWatchlist(dune)
        assertEquals(listOf(duneTv), prefs.watchlistFlow.first())
        prefs.removeFromWatchlist(duneTv)
        assertFalse(prefs.isSaved("tv", dune.id))
    }

    @Test
    fun continueWatchingKeepsProgressPerProfile() = runBlocking {
        prefs.setActiveProfile("default")
        val episode = duneTv.copy(season = 1, episode = 2)
        prefs.rememberContinue(episode)
        // Progress is addressed by media, id, season and episode together.
        prefs.updateContinueProgress("tv", dune.id, 1, 2, 0.5f)
        // Saving the same episode again without progress keeps the stored progress.
        prefs.rememberContinue(episode)
        assertEquals(0.5f, prefs.continueTitle("tv", dune.id)!!.progress)
        // Progress moving back by more than 0.02 is ignored; progress past 0.97 is clamped.
        prefs.updateContinueProgress("tv", dune.id, 1, 2, 0.3f)
        assertEquals(0.5f, prefs.continueTitle("tv", dune.id)!!.progress)
        // A different episode of the same show replaces the entry rather than adding one, since
        // single() below would throw on two entries.
        prefs.updateContinueProgress("tv", dune.id, 1, 3, 0.99f)
        val latest = prefs.continueFlow.first().single()
        assertEquals(listOf(1, 3), listOf(latest.season, latest.episode))
        assertEquals(0.97f, latest.progress, 0.0001f)

        prefs.setActiveProfile("kids")
        // The kids profile sees none of the default profile's progress.
        assertNull(prefs.continueTitle("tv", dune.id))
        assertTrue(prefs.continueFlow.first().isEmpty())
    }

    @Test
    fun releaseRemindersAndDismissedNotificationsBelongToTheActiveProfile() = runBlocking {
        prefs.setActiveProfile("default")
        assertTrue(prefs.toggleReleaseReminder(dune))
        assertTrue(prefs.isReminded("movie", dune.id))
        assertFalse(prefs.isReminded("tv", dune.id))
        prefs.dismissNotification("drop-1")
        // Dismissing the same id twice keeps a single entry in the set.
        prefs.dismissNotification("drop-1")
        assertEquals(setOf("drop-1"), prefs.dismissedNotificationIds())

        prefs.setActiveProfile("kids")
        assertTrue(prefs.releaseReminders().isEmpty())
        assertTrue(prefs.dismissedNotificationIds().isEmpty())

        prefs.setActiveProfile("default")
        // Switching back to default brings its reminder back unchanged.
        assertEquals(listOf(dune), prefs.releaseRemindersFlow.first())
        // Toggling an existing reminder removes it and returns false.
        assertFalse(prefs.toggleReleaseReminder(dune))
        assertFalse(prefs.isReminded("movie", dune.id))
    }

    @Test
    fun recentSearchesAreNormalizedNewestFirstAndCapped() = runBlocking {
        prefs.setActiveProfile("default")
        prefs.rememberSearch("  star   wars ")
        prefs.rememberSearch("a")
        (1..10).forEach { prefs.rememberSearch("query $it") }
        // Remembering an entry again, in any case, moves it to the front; ten are kept.
        prefs.rememberSearch("QUERY 3")
        val recent = prefs.recentSearchesFlow.first()
        assertEquals(10, recent.size)
        // The re-entered query keeps its new casing and replaces the old lower-case entry instead
        // of duplicating it.
        assertEquals(listOf("QUERY 3", "query 10", "query 9"), recent.take(3))
        // The first query has been pushed out by the newer ones.
        assertFalse("star wars" in recent)

        prefs.removeRecentSearch("query 10")
        // After the newest plain entry is removed, query 9 moves up to second place.
        assertEquals("query 9", prefs.recentSearchesFlow.first()[1])
        prefs.setActiveProfile("kids")
        assertTrue(prefs.recentSearchesFlow.first().isEmpty())
        prefs.setActiveProfile("default")
        prefs.clearRecentSearches()
        assertTrue(prefs.recentSearchesFlow.first().isEmpty())
    }

    @Test
    fun savesTheApiKey() = runBlocking {
        assertFalse(prefs.hasApiKey())
        // Surrounding whitespace is trimmed before the key is saved.
        prefs.saveApiKey("  key-1 ")
        assertEquals("key-1", prefs.currentKey())
        // A fresh instance reads the same key, so it is persisted and not only cached.
        val reopened = PreferencesRepository(context, "")
        assertTrue(reopened.hasApiKey())
        assertEquals("key-1", reopened.currentKey())
    }

    @Test
    fun storesStreamServerAndCaptionChoice() = runBlocking {
        // This default id comes back when nothing has been saved.
        assertEquals("vidfast", prefs.streamServer())
        prefs.saveStreamServer("vixsrc")
        assertEquals("vixsrc", prefs.streamServer())
        // A legacy default or unknown id falls back to the default server.
        prefs.saveStreamServer("moviesapi")
        assertEquals("vidfast", prefs.streamServer())

        assertEquals("stream", prefs.captionSource())
        // The source is stored lower-cased, and the hint and title key are stored as given.
        prefs.saveCaptionChoice("OFF", "en-hint", "title-7")
        // A new instance has empty caches, so these come from the store.
        val reopened = PreferencesRepository(context, "")
        assertEquals("off", reopened.captionSource())
        assertEquals("en-hint", reopened.captionOsHint())
        assertEquals("title-7", reopened.captionOsTitleKey())
    }

    @Test
    fun storesUpdateDismissalLastCheckAndWatchlistView() = runBlocking {
        // The version is stored trimmed, and the blank version that follows is ignored, keeping
        // 1.4.0.
        prefs.dismissUpdateVersion(" 1.4.0 ")
        prefs.dismissUpdateVersion("  ")
        assertEquals("1.4.0", prefs.dismissedUpdateVersion())
        prefs.clearDismissedUpdateVersion()
        assertEquals("", prefs.dismissedUpdateVersion())

        // The value is zero until a check time is recorded.
        assertEquals(0L, prefs.lastUpdateCheckMs())
        prefs.setLastUpdateCheckMs(1_700_000_000_000L)
        assertEquals(1_700_000_000_000L, prefs.lastUpdateCheckMs())

        // The view flag is false until it is set.
        assertFalse(prefs.watchlistListViewFlow.first())
        prefs.setWatchlistListView(true)
        assertTrue(prefs.watchlistListViewFlow.first())
        prefs.setWatchlistListView(false)
        assertFalse(prefs.watchlistListViewFlow.first())
    }
}
