/*
 * Runs SearchViewModel, CatalogViewModel and TrailersViewModel against the StandIn server while a
 * first request is held and a second load starts. Each test signs in with the server's API key and
 * builds a view model on the app container's repository. It then drives the paused main looper
 * with runUntil() until the UI state shows the expected result. The server's holdOnce() keeps one
 * matching request waiting until its handle is counted down. That lets a test release a stale
 * answer after the newer one has landed, then check that the stale answer changed nothing.
 */
package com.dalmetix.mobile.ui.screens

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.dalmetix.mobile.StandIn
import com.dalmetix.mobile.app
import com.dalmetix.mobile.clearStore
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.prefs
import com.dalmetix.mobile.settleStore
import com.dalmetix.mobile.ui.screens.catalog.CatalogViewModel
import com.dalmetix.mobile.ui.screens.search.SearchViewModel
import com.dalmetix.mobile.ui.screens.trailers.TrailersViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The browse view models as their screens build them, against the stand-in, when a new load or
 * query comes while an earlier request is still out.
 */
@RunWith(RobolectricTestRunner::class)
class BrowseReloadTest {

    /**
     * The view models are built directly and are never cleared, so stop() cancels the scopes
     * collected here by hand, leaving no job running into the next test.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    @Before fun signIn() {
        // The store is emptied before the key and the default profile are written, so no earlier
        // test's profile or searches carry over.
        clearStore()
        runBlocking { prefs.saveApiKey(StandIn.server.apiKey); prefs.setActiveProfile("default") }
    }

    @After fun stop() {
        scopes.forEach { it.cancel() }
        settleStore()
    }

    private val repository get() = app.appContainer.repository

    /** Runs the paused main looper, its clock too, until [until]. */
    private fun runUntil(until: () -> Boolean) {
        // The deadline is wall time, not looper time. A condition that never holds therefore fails
        // after 20 seconds, however far the looper clock has run.
        val deadline = System.currentTimeMillis() + 20_000
        while (!until()) {
            if (System.currentTimeMillis() > deadline) fail("still waiting")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep gives work on other threads time to post its results back to
            // the looper.
            Thread.sleep(10)
        }
    }

    /** Runs the looper a while for a late answer to land. */
    private fun settle() {
        // The wall-clock condition keeps the looper running for 1.5 seconds, so a released answer
        // has time to come back and be applied, if it would be.
        val end = System.currentTimeMillis() + 1_500
        runUntil { System.currentTimeMillis() > end }
    }

    /** Whether a request naming all [parts] has come in since this call. */
    private fun requested(vararg parts: String): () -> Boolean {
        // The count is taken when requested() is called, not when the lambda runs, so requests
        // made before the call never satisfy it.
        val from = StandIn.server.requests.size
        return { StandIn.server.requests.drop(from).any { url -> parts.all { it in url } } }
    }

    @Test
    fun aNewQueryDropsThePageStillLoadingForTheLastOne() {
        val search = SearchViewModel(repository).also { scopes += it.viewModelScope }
        search.onQueryChange("Late Chat")
        // Twenty results mean the first page has landed, so loadMore() below asks for page 2.
        runUntil { search.uiState.value.results.size == 20 }
        // The hold is set before loadMore(), so the page-2 request is the one kept waiting.
        val held = StandIn.server.holdOnce("/search/multi")
        val pageAsked = requested("/search/multi", "page=2")
        search.loadMore()
        runUntil(pageAsked)
        search.onQueryChange("Ember")
        runUntil { search.uiState.value.results.any { "Ember" in it.name } }
        // The Late Chat page 2 is released only after the Ember results show. It must not be
        // appended: every result still names Ember, and the page is back to 1.
        held.countDown()
        settle()
        val state = search.uiState.value
        assertTrue(state.results.all { "Ember" in it.name })
        assertEquals(1, state.page)
    }

    @Test
    fun aReloadWhileAPageLoadsLetsPagingGoOn() {
        val catalog = CatalogViewModel(repository, "tv").also { scopes += it.viewModelScope }
        runUntil { catalog.uiState.value.let { !it.isLoading && it.genres.isNotEmpty() } }
        // 10767 is the genre that the next wait expects to be named Talk.
        catalog.selectGenre(10767)
        runUntil { catalog.uiState.value.let { !it.isLoading && it.selectedGenre?.name == "Talk" } }
        // The page request is out when the reload starts.
        catalog.loadMore()
        catalog.load()
        runUntil { !catalog.uiState.value.isLoading }
        // Paging must still work after the reload, so this loadMore() has to bring the More Talk
        // shelf.
        catalog.loadMore()
        runUntil { catalog.uiState.value.shelves.any { it.heading == "More Talk" } }
    }

    @Test
    fun aProfileSwitchMidLoadLeavesTheNewProfilesReel() {
        // The hold is placed before the view model is built, so the view model's first popular
        // request is the one held.
        val held = StandIn.server.holdOnce("/movie/popular")
        val popularAsked = requested("/movie/popular")
        val trailers = TrailersViewModel(repository).also { scopes += it.viewModelScope }
        runUntil(popularAsked)
        // The profile changes while that request is held, so the kids reel has to load without it.
        runBlocking { prefs.setActiveProfile(PreferencesRepository.KIDS_PROFILE_ID) }
        runUntil { trailers.uiState.value.let { !it.isLoading && it.clips.isNotEmpty() } }
        val kidsReel = trailers.uiState.value
        held.countDown()
        settle()
        // Releasing the held answer afterwards must leave the state equal to the kids reel, with
        // none of these titles in it.
        assertEquals(kidsReel, trailers.uiState.value)
        assertTrue(kidsReel.clips.none { it.title.name in setOf("Night Shift at Grayhill", "The Ember Crown", "Harrow Lane") })
    }

    companion object {
        /**
         * The server starts once for the class; requested() and the holds read its request log.
         */
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}
