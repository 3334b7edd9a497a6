/*
 * Drives MainActivity under Robolectric through API key setup, profile choice, profile editing and
 * deletion, and the navigation layout on compact and wide screens. Each test starts the activity
 * with launchApp or launchSignedIn, which empty the preference store and seed it first, so tests
 * don't depend on one another. Results are checked both in the composed UI, waiting on text, and
 * in PreferencesRepository, reading it with runBlocking.
 */
package com.dalmetix.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The setup and profile gates and the app shell, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * An empty rule starts no activity, so each test can clear and seed storage before
     * MainActivity is built.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun setupRefusesShortAndWrongKeysAndTheRightOneLeadsToProfiles() {
        launchApp()
        compose.waitForText("Save and continue")
        // With the field left empty, the test expects the format message, not a server refusal.
        compose.onNodeWithText("Save and continue").performClick()
        compose.waitForText("Enter a valid TMDB v3 API key")

        // This key differs from the one the server accepts, so the refusal the test waits for
        // comes from the server's answer.
        typeKey("not-the-stand-in-key-000")
        compose.onNodeWithText("Save and continue").performClick()
        compose.waitForText("TMDB rejected that key")

        typeKey(StandIn.server.apiKey)
        compose.onNodeWithText("Save and continue").performClick()
        compose.waitForText("Who's watching?")
        // The test checks that the accepted key was also stored, not just that the screen moved
        // on.
        assertEquals(StandIn.server.apiKey, runBlocking { prefs.apiKey() })
    }

    @Test
    fun aCreatedProfileLaunchesIntoHome() {
        // Only the key is seeded and no profile is made active, so the gate has to show.
        launchApp { saveApiKey(StandIn.server.apiKey) }
        compose.waitForText("Who's watching?")
        compose.onNodeWithText("Add profile").performClick()
        // The name field is the only node that accepts text input, so hasSetTextAction finds it.
        compose.onNode(hasSetTextAction()).performTextInput("Ana")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Watchlist")
        compose.onAllNodesWithText("Who's watching?").assertCountEquals(0)
        assertEquals("Ana", runBlocking { prefs.activeProfile() }?.name)
    }

    @Test
    fun theStoredProfileLaunchesByItself() {
        launchSignedIn()
        compose.waitForText("Watchlist")
        compose.onAllNodesWithText("Who's watching?").assertCountEquals(0)
    }

    @Test
    fun profilesAreEditedAndDeletedInManageMode() {
        // The test expects a profile named "You" next to the created one, and it renames that
        // profile.
        launchApp {
            saveApiKey(StandIn.server.apiKey)
            createProfile("Ben")
        }
        compose.waitForText("Who's watching?")
        compose.onNodeWithText("Manage profiles").performClick()
        compose.onNodeWithText("You").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Mia")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Who's watching?")
        compose.onNodeWithText("Mia").assertExists()

        compose.onNodeWithText("Manage profiles").performClick()
        compose.onNodeWithText("Ben").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Deletion runs in a coroutine, so the test polls the store instead of checking right
        // away.
        compose.waitUntil(10_000) { runBlocking { prefs.profiles() }.none { it.name == "Ben" } }
        // The expected order shows that the renamed profile kept its place and the kids profile
        // survived, since the gate offers no Delete for it.
        assertEquals(listOf("Mia", "Kids"), runBlocking { prefs.profiles() }.map { it.name })
    }

    @Test
    fun switchingToTheKidsProfileFromTheAppHidesAnime() {
        launchSignedIn()
        compose.waitForText("Anime")
        // The avatar button is found by its content description and opens the switcher.
        compose.onNodeWithContentDescription("You").performClick()
        compose.onNodeWithText("Kids").performClick()
        // The test waits first for the stored profile to change, then for the UI to drop the Anime
        // rail.
        compose.waitUntil(10_000) { runBlocking { prefs.activeProfile() }?.isKids == true }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Anime").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Watchlist").assertExists()
    }

    @Test
    fun aCompactScreenHasTheBottomBar() {
        launchSignedIn()
        compose.waitForText("Watchlist")
        val tab = compose.onNodeWithText("Watchlist").getBoundsInRoot()
        val screen = compose.onRoot().getBoundsInRoot()
        // For example, with a root bottom of 800 the tab's top must be below 600, which puts it in
        // the bottom quarter.
        assertTrue("bottom bar tab at ${tab.top} of ${screen.bottom}", tab.top > screen.bottom * 0.75f)
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    fun aWideScreenHasTheRail() {
        launchSignedIn()
        compose.waitForText("Watchlist")
        val tab = compose.onNodeWithText("Watchlist").getBoundsInRoot()
        // A tab closer than 100 dp to the left edge shows the navigation sits in a side rail, not
        // along the bottom.
        assertTrue("rail tab at ${tab.left}", tab.left < 100.dp)
    }

    private fun typeKey(key: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(key)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}
