/*
 * Drives the whole app under Robolectric: each test calls launchSignedIn and then finds nodes by
 * text or content description. StandIn.start runs once for the class before any test. A test calls
 * failOnce before the step it should break, and it reads requests to learn what reached the
 * server. The private helpers wait for a details page, scroll the screen's vertical list to a
 * node, and collect exceptions thrown uncaught on the test thread.
 */
package com.dalmetix.mobile.ui.screens.details

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dalmetix.mobile.StandIn
import com.dalmetix.mobile.launchSignedIn
import com.dalmetix.mobile.prefs
import com.dalmetix.mobile.search
import com.dalmetix.mobile.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A title's details page, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    /**
     * An empty compose rule launches no activity by itself, so each test starts the app through
     * launchSignedIn.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aFilmFromHomeShowsItsFactsAndCastAndASimilarTitleOpensItsOwn() {
        launchSignedIn()
        compose.waitForText("More Info")
        compose.onNodeWithText("More Info").performClick()
        openedDetails("Milo and the Tide Machine")
        compose.onNodeWithText("101 min · Animation · Family · Adventure · Comedy", substring = true).assertExists()
        compose.onAllNodesWithText("Coming", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Director: Hana Lindqvist").assertExists()
        // The cast sits below the first screen, so it is scrolled into composition before its role
        // line is checked.
        scrollTo(hasText("Tom Fairweather"))
        compose.onNodeWithText("Milo (voice)").assertExists()

        // Opening a similar title must give that title its own page; its runtime, 96 min, shows
        // that its details loaded.
        scrollTo(poster("Paper Lanterns")).performClick()
        openedDetails("Paper Lanterns")
        compose.waitForText("96 min")
    }

    @Test
    fun aShowSwitchesSeasonAndSelectsAnEpisode() {
        openFromHome("The Orbital")
        compose.waitForText("Play S1 E1")
        // A season that fails to load leaves the first one selected, without a crash.
        StandIn.server.failOnce("/tmdb/3/tv/820002/season/2")
        // Exceptions that escape on this thread while season 2 fails are collected here instead of
        // ending the test.
        val crashes = crashesDuring {
            scrollTo(hasText("Season 2")).performClick()
            // Waiting until the server has seen the season 2 request means the failure has really
            // happened before anything is checked.
            compose.waitUntil(10_000) { StandIn.server.requests.any { "/season/2" in it } }
            compose.waitForIdle()
        }
        // Comparing against an empty list shows any caught throwables in the failure message.
        assertEquals(emptyList<Throwable>(), crashes)
        compose.onNodeWithText("Play S1 E1").assertExists()
        // The failure was set up for one request only, so the second click loads season 2.
        scrollTo(hasText("Season 2")).performClick()
        compose.waitForText("Play S2 E1")
        scrollTo(hasText("E3 · Tethered")).performClick()
        scrollTo(hasText("Play S2 E3"))
    }

    @Test
    fun theWatchlistToggleShowsInTheWatchlistTabAndTogglesBack() {
        openFromHome("Night Shift at Grayhill")
        compose.onNodeWithText("Watchlist").performClick()
        compose.waitForText("In Watchlist")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Home")
        // Adding hasClickAction picks the clickable Watchlist tab among the nodes that read
        // Watchlist.
        compose.onNode(hasText("Watchlist") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(poster("Night Shift at Grayhill")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(poster("Night Shift at Grayhill"))[0].performClick()
        openedDetails("Night Shift at Grayhill")
        compose.waitForText("In Watchlist")
        compose.onNodeWithText("In Watchlist").performClick()
        // The label disappearing shows the toggle switched back off.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("In Watchlist").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the Watchlist tab, the title is gone and the empty message shows.
        compose.waitForText("Nothing saved yet")
    }

    @Test
    fun aReminderOnAnUnreleasedTitleShowsInTheBellOnceReleased() {
        launchSignedIn()
        compose.waitForText("Trending Movies")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.search("Iron Monsoon")
        compose.waitUntil(15_000) { compose.onAllNodes(poster("Iron Monsoon")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(poster("Iron Monsoon")).performClick()
        openedDetails("Iron Monsoon")
        compose.onNodeWithText("Remind me").performClick()
        compose.waitForText("Reminder set")
        // single() fails unless exactly one reminder is stored.
        val reminder = runBlocking { prefs.releaseReminders() }.single()
        // releasedOn is stored as an ISO date string, the same form LocalDate.toString gives for
        // today plus 12 days.
        assertEquals(LocalDate.now().plusDays(12).toString(), reminder.releasedOn)
        repeat(2) { compose.onNodeWithContentDescription("Back").performClick() } // to Search, then Home
        compose.waitForText("Home")
        compose.onNodeWithContentDescription("Notifications").performClick()
        // No reminder is due yet, so the bell is empty.
        compose.waitForText("You're all caught up")

        // Release day: the stored reminder now dates from today.
        runBlocking {
            // Toggling the stored reminder removes it. Toggling a copy dated today then adds it
            // back, so again exactly one reminder is stored, now due.
            prefs.toggleReleaseReminder(reminder)
            prefs.toggleReleaseReminder(reminder.copy(releasedOn = LocalDate.now().toString()))
        }
        // The open bell screen must update on its own, without being reopened.
        compose.waitForText("Now available")
        compose.onNode(hasText("Now available") and hasText("Iron Monsoon")).assertExists()
    }

    @Test
    fun aFailedDetailsRequestShowsTheErrorAndRetryLoadsIt() {
        StandIn.server.failOnce("/tmdb/3/movie/810006")
        // loads = false skips the wait for the title's name, which the error page does not show.
        openFromHome("Quiet Orbit", loads = false)
        compose.waitForText("TMDB is having trouble right now")
        compose.onNodeWithText("Retry").performClick()
        // Retry sends the request again, and this time the details load.
        openedDetails("Quiet Orbit")
        compose.waitForText("131 min")
    }

    private fun openFromHome(name: String, loads: Boolean = true) {
        launchSignedIn()
        compose.waitForText("Trending Movies")
        scrollTo(poster(name)).performClick()
        if (loads) openedDetails(name)
    }

    /** What reached the main thread uncaught during [block], as a crash would on a phone. */
    private fun crashesDuring(block: () -> Unit): List<Throwable> {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        // The previous handler is put back in finally, so a failing block does not leave the
        // collector installed.
        try { block() } finally { thread.uncaughtExceptionHandler = previous }
        return crashes
    }

    private fun poster(name: String) = hasContentDescription(name) and hasClickAction()

    private fun openedDetails(name: String) {
        // Waits up to 15 s for any node described as Back, then for the title's text.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText(name)
    }

    /** Scrolls the screen's vertical list until [matcher]'s node is composed. */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Requiring a vertical scroll range picks the screen's own list and leaves out nodes that
        // scroll only horizontally.
        compose.onNode(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(matcher)
        // Returns the first match, since the matcher can hit more than one node.
        return compose.onAllNodes(matcher)[0]
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}
