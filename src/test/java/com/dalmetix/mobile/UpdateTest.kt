/*
 * Tests the update check from About and the automatic check at start. Each test points the app at
 * StandIn.server's feed through a system property, and resets the property and the feed's version
 * afterwards so values do not leak between tests. openAbout seeds the API key and a last check at
 * the current time, so the start check is not due, then taps "Check for updates". Whether a check
 * ran is read from the count of /update/feed.json requests.
 */
package com.dalmetix.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Updates from MainActivity: About's manual check and the automatic check at start. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun feed() {
        // Set before launch so the app reads the feed address from it.
        System.setProperty("dalmetix.update.url", StandIn.server.updateUrl)
    }

    @After
    fun noFeed() {
        System.clearProperty("dalmetix.update.url")
        // Restores the feed's version in case a test changed it.
        StandIn.server.updateVersion = "1.0.3"
    }

    /** The gate with the key saved and today's check already done, then About open. */
    private fun openAbout() = launchApp {
        saveApiKey(StandIn.server.apiKey)
        // A last check at the current time keeps the automatic start check from running.
        setLastUpdateCheckMs(System.currentTimeMillis())
    }.also {
        compose.waitForText("About")
        compose.onNodeWithText("About").performClick()
        compose.onNodeWithText("Check for updates").performClick()
    }

    @Test
    fun checkingSaysUpToDateWhenTheFeedHasThisVersion() {
        // With the feed reporting 1.0.2, the manual check reports no update.
        StandIn.server.updateVersion = "1.0.2"
        openAbout()
        compose.waitForText("You're up to date")
    }

    @Test
    fun anUnreachableFeedFails() {
        // Port 1 on loopback refuses the connection, so the check fails.
        System.setProperty("dalmetix.update.url", "http://127.0.0.1:1/feed.json")
        openAbout()
        compose.waitForText("Couldn't check for updates")
    }

    @Test
    fun aNewerVersionIsOfferedAndLaterKeepsItAwayAtTheNextStart() {
        val scenario = openAbout()
        compose.waitForText("Update available")
        compose.onNodeWithText("Later").performClick()
        // "Later" saves the offered version, 1.0.3, as dismissed.
        compose.waitUntil(10_000) { runBlocking { prefs.dismissedUpdateVersion() } == "1.0.3" }

        // The next start is due for a check, but the snoozed version isn't offered again.
        val asked = StandIn.server.requests.count { "/update/feed.json" in it }
        // A last check of 0 makes the next start due for a check.
        restartApp(scenario) { setLastUpdateCheckMs(0) }
        compose.waitForText("Who's watching?")
        // A new feed request shows the check ran, so the missing dialog comes from the dismissal
        // and not from a skipped check.
        compose.waitUntil(10_000) { StandIn.server.requests.count { "/update/feed.json" in it } > asked }
        compose.onAllNodesWithText("Update available").assertCountEquals(0)
    }

    @Test
    fun theCheckAtStartRunsOnlyWhenDue() {
        val scenario = launchApp {
            saveApiKey(StandIn.server.apiKey)
            setLastUpdateCheckMs(System.currentTimeMillis())
        }
        val before = StandIn.server.requests.count { "/update/feed.json" in it }
        compose.waitForText("Who's watching?")
        compose.waitForIdle()
        // After the app goes idle, the request count is unchanged: no check ran.
        assertEquals(before, StandIn.server.requests.count { "/update/feed.json" in it })

        restartApp(scenario) { setLastUpdateCheckMs(0) }
        compose.waitForText("Update available")
        // The check at start records its time.
        assertTrue(runBlocking { prefs.lastUpdateCheckMs() } > 0)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}
