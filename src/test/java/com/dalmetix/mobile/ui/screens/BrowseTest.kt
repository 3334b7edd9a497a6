/*
 * Drives MainActivity through its browse screens with Compose UI tests under Robolectric, against
 * the StandIn server started once per class. Each test launches the app with launchSignedIn() or
 * launchApp and moves around with tab(), scrollTo() and seeAll(). It waits on text or content
 * descriptions rather than fixed delays. Several tests then read PreferencesRepository to check
 * what the UI stored: recent searches, watchlist layout, watchlist entries and dismissed
 * notifications. BrowseBellTest is split off so its compose rule can run on a
 * StandardTestDispatcher. The file ends with a sign-in helper for launchApp blocks and a back()
 * helper that both classes use.
 */
package com.dalmetix.mobile.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import com.dalmetix.mobile.MainActivity
import com.dalmetix.mobile.StandIn
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.launchApp
import com.dalmetix.mobile.launchSignedIn
import com.dalmetix.mobile.prefs
import com.dalmetix.mobile.search
import com.dalmetix.mobile.waitForText
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The browse screens, each from its tab or link in MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * The empty rule sets no content of its own, so each test starts the activity, and the rule
     * finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    // A closed activity leaves no composition behind to keep a later test's clock busy.
    @After fun closeApp() { scenario?.close() }

    /**
     * Matches the vertically scrolling container, which scrollTo() scrolls until a text is
     * composed.
     */
    private val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    @Test
    fun homeShowsTheHeroAndRowsAndASeeAllLinkOpensItsTab() {
        scenario = launchSignedIn()
        compose.waitForText("TRENDING NOW")
        compose.onNodeWithText("More Info").assertIsDisplayed()
        // Scrolling to each row in turn checks that it exists and moves the lazy list far enough
        // that later rows are composed.
        listOf("Top 10 in the Philippines", "Coming soon", "Kdrama", "Anime", "Disney", "On the air").forEach(::scrollTo)
        scrollTo("Popular TV Shows")
        // seeAll() picks the link beside this heading. It must land on the TV Shows tab, shown by
        // the Genres control and the selected tab.
        seeAll("Popular TV Shows")
        compose.waitForText("Genres")
        compose.onNode(hasText("TV Shows") and isSelectable()).assertIsSelected()
    }

    @Test
    fun moviesAndTvShowShelvesAGenreNarrowsThemAndPagingBringsMore() {
        scenario = launchSignedIn()
        tab("Movies")
        listOf("Trending", "In theaters", "Top rated").forEach(::scrollTo)
        scrollTo("Horror")
        // See all on the Horror row opens Movies with Horror chosen as the genre, which the Horror
        // ▾ control shows.
        seeAll("Horror")
        compose.waitForText("Horror ▾")
        scrollTo("Popular Horror")

        // Straight from Movies: TV must not bring Movies' saved state back.
        tab("TV Shows")
        compose.waitForText("Trending")
        scrollTo("Kdrama")
        compose.onNodeWithText("Genres ▾").performClick()
        compose.onNodeWithText("Talk").performClick()
        compose.waitForText("Talk ▾")
        scrollTo("New Talk")
        // With Talk chosen, the tab shows the genre's own shelves, so no Trending shelf may be
        // left.
        compose.onAllNodesWithText("Trending").assertCountEquals(0)
        // Reaching the last shelf asks for the genre's second page.
        scrollTo("More Talk")
        // Late Chat 22 lies past the first page's titles, so finding it shows that the second page
        // was added.
        compose.onNodeWithText("Late Chat 22").assertExists()
    }

    @Test
    fun animeShowsShelvesAndAFurtherPage() {
        scenario = launchSignedIn()
        tab("Anime")
        compose.waitForText("This season")
        // The selectable Trending chip is clicked, not a Trending heading with the same text.
        compose.onNode(hasText("Trending") and isSelectable()).performClick()
        scrollTo("Load more")
        // Here Load more is a button pressed by hand; More Trending and Clockwork Sprouts then
        // show that the further page arrived.
        compose.onNodeWithText("Load more").performClick()
        scrollTo("More Trending")
        compose.onNodeWithText("Clockwork Sprouts").assertExists()
    }

    @Test
    fun searchFindsTitlesAndAPersonsFilmsAndKeepsRecentSearches() {
        scenario = launchSignedIn()
        compose.waitForText("Watchlist")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("Start typing to search")
        // Only opening a result records the query, so each search is followed by openResult().
        compose.search("Quiet Orbit")
        openResult("Quiet Orbit")
        // Searching a person's name must show that person's films, such as The Ember Crown.
        compose.search("Ellison")
        waitForPoster("The Ember Crown")
        openResult("The Orbital")
        // An empty query brings back the list of recent searches.
        compose.search("")
        compose.waitForText("Recent searches")
        compose.onNodeWithText("Ellison").assertExists()
        compose.onNodeWithContentDescription("Remove Quiet Orbit").performClick()
        // Removing Quiet Orbit must drop every node with that text, including the recorded search.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Quiet Orbit").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Clear").performClick()
        compose.waitForText("Start typing to search")
        // Clear must empty the stored list as well as the screen.
        assertEquals(emptyList<String>(), runBlocking { prefs.recentSearchesFlow.first() })
        compose.search("Zebra Quartet")
        compose.waitForText("No matches")
    }

    @Test
    fun aLaterSearchPageThatFailsKeepsTheResultsAndIsAskedForAgain() {
        scenario = launchSignedIn()
        compose.waitForText("Watchlist")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.search("Late Chat")
        waitForPoster("Late Chat 1")
        // Only the second page fails: Home may still be matching its anime through the same search.
        StandIn.server.failOnce("/search/multi", "page=2")
        // Counts every page-2 search request in the server log; the difference from before gives
        // the requests this test's scrolling made.
        val asked = { StandIn.server.requests.count { "/search/multi" in it && "page=2" in it } }
        val before = asked()
        // Each pass back to the end asks for the second page again, the first time in vain.
        val grid = compose.onNode(hasScrollToIndexAction())
        // performScrollToNode() throws until Late Chat 22 is in the grid, so runCatching turns
        // each miss into another pass, for up to 15 seconds.
        compose.waitUntil(15_000) {
            grid.performScrollToIndex(0)
            runCatching { grid.performScrollToNode(hasContentDescription("Late Chat 22")) }.isSuccess
        }
        // At least two page-2 requests: the failed one and the retry that brought the results.
        assertTrue(asked() - before >= 2)
    }

    @Test
    fun trailersShowTheReelAndPageOn() {
        scenario = launchSignedIn()
        tab("Trailers")
        compose.waitForText("More Info")
        // The first batch holds at most 13 clips: a 15th title comes from a further page.
        val shown = mutableListOf(shownClip()!!)
        repeat(14) { shown += nextClip(shown.last()) }
        // Distinct titles show that each swipe reached a new clip, including clips from the
        // further page.
        assertEquals(shown.size, shown.distinct().size)
    }

    @Test
    fun watchlistListsSavesSwitchesLayoutAndRemovesAfterConfirmation() {
        // The block runs on PreferencesRepository, signing in and saving the two titles that the
        // watchlist must show.
        scenario = launchApp {
            signIn()
            toggleWatchlist(SavedTitle(810006, "movie", "Quiet Orbit", null, "2023"))
            toggleWatchlist(SavedTitle(820002, "tv", "The Orbital", null, "2024"))
        }
        tab("Watchlist")
        compose.waitForText("Quiet Orbit")
        // 2024 · TV is The Orbital's line of year and media type.
        compose.onNodeWithText("2024 · TV").assertExists()
        compose.onNodeWithContentDescription("List view").performClick()
        // The Grid view button appearing shows that the layout switched; the stored flag must then
        // say list view.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Grid view").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { prefs.watchlistListViewFlow.first() })
        compose.onNodeWithText("Quiet Orbit").assertExists()
        compose.onNodeWithContentDescription("Grid view").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("List view").fetchSemanticsNodes().isNotEmpty() }

        // A cancelled swipe leaves the card in place, to be swiped again.
        compose.onNodeWithText("Quiet Orbit").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Quiet Orbit").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Remove from Watchlist?").assertExists()
        compose.onNodeWithText("Remove").performClick()
        // Only Remove in the confirmation takes the card away, and the store is left holding The
        // Orbital alone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Quiet Orbit").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("The Orbital"), runBlocking { prefs.watchlistFlow.first() }.map { it.name })
    }

    @Test
    fun aKidsProfileSeesOnlyKidsTitlesOnHomeAndInSearch() {
        scenario = launchSignedIn(PreferencesRepository.KIDS_PROFILE_ID)
        compose.waitForText("Kids movies")
        val seen = mutableSetOf<String>()
        // Text is collected at every row, because the lazy list drops rows that scroll out of
        // view.
        listOf("Kids movies", "Kids TV", "Popular for kids", "Kids series").forEach { scrollTo(it); seen += texts() }
        assertTrue("Paper Lanterns" in seen)
        assertTrue(seen.none { it in grownUp })
        compose.onNodeWithContentDescription("Search").performClick()
        compose.search("Small")
        waitForPoster("Harbor of Small Giants")
        // Small Town Fires contains the query, yet it must be kept out of the kids profile's
        // results.
        compose.onAllNodesWithText("Small Town Fires").assertCountEquals(0)
    }

    /**
     * Titles that the kids profile must never see on its rows.
     */
    private val grownUp = setOf("Night Shift at Grayhill", "The Orbital", "Crimson Ledger", "The Ember Crown", "Seoul Signal", "Harrow Lane")

    /**
     * Posters are found by a content description equal to the title.
     */
    private fun waitForPoster(title: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a search result's details, which records the query, and comes back. */
    private fun openResult(title: String) {
        waitForPoster(title)
        compose.onNodeWithContentDescription(title).performClick()
        compose.back()
        // The search field, the one node that takes text, showing again means the search screen is
        // back.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The title of the trailer page filling the screen, if one has settled there. */
    private fun shownClip(): String? = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
        .fetchSemanticsNodes()
        .firstOrNull { it.boundsInRoot.height > 600f && it.boundsInRoot.top in 0f..200f }
        ?.config?.get(SemanticsProperties.ContentDescription)?.first()

    /** Swipes up to the next trailer, again while the reel waits at its end for its next page. */
    private fun nextClip(last: String): String {
        // Each try swipes up by 30% of the height and waits up to 5 seconds for a different clip.
        // Six tries cover the reel pausing at its end while its next page loads, and after that
        // the test fails.
        repeat(6) {
            compose.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.6f), Offset(centerX, height * 0.3f), 150) }
            val moved = runCatching { compose.waitUntil(5_000) { shownClip().let { it != null && it != last } } }.isSuccess
            if (moved) return shownClip()!!
        }
        error("The reel stopped at $last")
    }

    private fun scrollTo(text: String) {
        // performScrollToNode() throws while the text is not yet in the list, so it is retried
        // until it succeeds or 15 seconds pass.
        compose.waitUntil(15_000) { runCatching { compose.onNode(vertical).performScrollToNode(hasText(text)) }.isSuccess }
    }

    /** Taps the "See all" link level with the row heading [row]. */
    private fun seeAll(row: String) {
        // A link counts as level with the heading when the two centres differ by under 40 px; with
        // no such link, index is -1 and the lookup throws.
        val y = compose.onNodeWithText(row).fetchSemanticsNode().boundsInRoot.center.y
        val links = compose.onAllNodesWithText("See all")
        val index = links.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 40f }
        links[index].performClick()
    }

    private fun tab(label: String) {
        // Only the selectable tab is clicked, never plain text with the same label, such as a row
        // heading.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(label) and isSelectable()).performClick()
    }

    private fun texts(): List<String> {
        // Walks the unmerged tree, so each node's own text is counted rather than only labels
        // merged into a parent.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    companion object {
        /**
         * The server starts once for the class, before any test launches the app.
         */
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}

/**
 * The bell over Home. Its own class because the bell's tap resumes after a DataStore write and then
 * navigates: a StandardTestDispatcher resumes it on the test's main thread, as the app's main
 * dispatcher does, where the default test dispatcher would resume it on DataStore's thread.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowseBellTest {

    /**
     * The dispatcher is given to the rule as its effect context, which the class comment's
     * reasoning relies on.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun closeApp() { scenario?.close() }

    @Test
    fun theBellListsANewEpisodeAndAReminderAndDismissesOne() {
        scenario = launchApp {
            signIn()
            toggleWatchlist(SavedTitle(820002, "tv", "The Orbital", null, "2024"))
            // A reminder set while Laugh Track was unreleased; it has come out since.
            toggleReleaseReminder(SavedTitle(810008, "movie", "Laugh Track", null, "", releasedOn = LocalDate.now().toString()))
        }
        compose.waitForText("Watchlist")
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitForText("Now available")
        compose.onNodeWithText("New episode").assertExists()
        compose.onNodeWithText("The Orbital · S02 E04", substring = true).assertExists()
        // Tapping Laugh Track dismisses its reminder, and the store is polled until it holds only
        // that id.
        compose.onNodeWithText("Laugh Track").performClick()
        // release-movie-810008 is built from the reminder's media type and id.
        compose.waitUntil(10_000) { runBlocking { prefs.dismissedNotificationIds() } == setOf("release-movie-810008") }
        compose.back()
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitForText("New episode")
        // On reopening, the new episode stays, while the dismissed reminder's Now available
        // heading is gone.
        compose.onAllNodesWithText("Now available").assertCountEquals(0)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}

/**
 * Used inside launchApp blocks: it writes the server's key and the default profile, so the app
 * starts signed in.
 */
private suspend fun PreferencesRepository.signIn() {
    saveApiKey(StandIn.server.apiKey)
    setActiveProfile("default")
}

private fun ComposeTestRule.back() {
    // Waits for the Back button first, since the screen that has it may still be composing.
    waitUntil(10_000) { onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Back").performClick()
}
