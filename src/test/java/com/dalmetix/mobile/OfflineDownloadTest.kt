/*
 * Tests offline downloads end to end under Robolectric. Taps in the UI queue a download, then
 * runDownloads builds the service the app asked to start and pumps the paused main looper until an
 * item in offlineDownloads reaches the wanted state. The tests then check the saved files and
 * StandIn.server's request log. The `service` field is set by runDownloads and read later to see
 * whether the service stopped itself. The last test calls HlsOfflinePackager directly, without the
 * UI.
 */
package com.dalmetix.mobile

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dalmetix.mobile.data.offline.HlsOfflinePackager
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.offline.OfflineStatus
import com.dalmetix.mobile.data.remote.StreamServers
import com.dalmetix.mobile.offline.OfflineDownloadService
import com.dalmetix.mobile.player.ResolvedStream
import com.dalmetix.stubs.ShadowStandInWebView
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Offline downloads from MainActivity's buttons through the service to the files, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInWebView::class])
class OfflineDownloadTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = StandIn.start()
    }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Null until runDownloads finds a started service, so shadowOf(service) and `service!!` work
     * only after a runDownloads call has built one.
     */
    private var service: OfflineDownloadService? = null

    /**
     * Reads the live list each call and returns null once the item is removed, which is how
     * deletion tests tell that an item is gone.
     */
    private fun item(titleId: Int): OfflineItem? =
        app.appContainer.offlineDownloads.allItems.value.firstOrNull { it.titleId == titleId }

    /** Starts the service the app asked for, then advances the paused main looper until [until]. */
    private fun runDownloads(until: () -> Boolean) {
        // nextStartedService consumes the recorded intent, so a later call builds a new service
        // only if the app asked again; otherwise the earlier reference stays.
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(OfflineDownloadService::class.java, it).create().startCommand(0, 1).get()
        }
        // The 120 s deadline is wall-clock time, while each loop turn advances Robolectric's clock
        // by 200 ms and sleeps 5 ms so the download threads get real time.
        val deadline = System.currentTimeMillis() + 120_000
        while (!until()) {
            if (System.currentTimeMillis() > deadline) fail("downloads still running: ${app.appContainer.offlineDownloads.allItems.value}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
    }

    /**
     * Returns a predicate rather than a Boolean. A missing item gives a null status, which matches
     * neither state, so the loop keeps waiting.
     */
    private fun finished(titleId: Int) = { item(titleId)?.status.let { it == OfflineStatus.Ready || it == OfflineStatus.Failed } }

    /** Signs in, searches for [name] and opens its details. */
    private fun openTitle(name: String) {
        launchSignedIn()
        compose.waitForText("Watchlist")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.search(name)
        // Results are matched by content description, and several nodes may carry the name, so the
        // first is tapped.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(name).onFirst().performClick()
        // The same text is waited on again, so the opened title's screen must show it too.
        compose.waitForText("Watchlist")
    }

    /** Taps the first episode's download control. */
    private fun downloadFirstEpisode() {
        // Scrolls the first scrollable container until a "Download" node is composed, because only
        // then can it be found and clicked.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("Download"))
        compose.onAllNodesWithContentDescription("Download").onFirst().performClick()
    }

    /** From details back through Search to Home, then the Watchlist tab. */
    private fun openWatchlist() {
        repeat(2) {
            compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
            compose.waitForIdle()
        }
        compose.onNodeWithText("Watchlist").performClick()
        // "Downloads" showing marks the Watchlist tab as loaded.
        compose.waitForText("Downloads")
    }

    /** Swipes the download card showing [label] away and confirms. */
    private fun deleteFromWatchlist(label: String) {
        // Only clickable nodes whose text contains the label match, so the card is swiped and not
        // a plain label.
        compose.onNode(hasClickAction() and hasText(label, substring = true)).performTouchInput { swipeLeft() }
        compose.waitForText("Remove download?")
        compose.onNodeWithText("Delete").performClick()
        // Done once no node contains the label, within 10 s.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(label, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * A missing directory gives an empty list, and sorting makes the comparisons independent of
     * the file system's order.
     */
    private fun File.names() = list().orEmpty().sorted()

    @Test
    fun anEpisodeDownloadIsStoredLocallyAndPlaysFromWatchlist() {
        openTitle("Harrow Lane")
        downloadFirstEpisode()
        runDownloads(finished(820001))
        val item = item(820001)!!
        // item.error is the assertion message, so a failure shows why the download failed.
        assertEquals(item.error, OfflineStatus.Ready, item.status)
        val index = File(item.localPath!!)
        assertEquals("index.m3u8", index.name)
        // Segment lines are the non-blank lines that are not tags.
        val segments = index.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(4, segments.size)
        // Every segment line names a file beside the playlist; nothing points back at the server.
        assertTrue(segments.all { Regex("seg_\\d{4}\\.ts").matches(it) && File(index.parentFile, it).length() == 188L * 8 })
        assertFalse(index.readText().contains("http"))
        // The recorded byte count must equal every file in the directory, the playlist included.
        assertEquals(index.parentFile!!.walk().filter { it.isFile }.sumOf { it.length() }, item.bytes)
        assertTrue(StandIn.server.requests.any { it.contains("/hls/820001-") && it.contains("/720p/index.m3u8") })

        openWatchlist()
        // The card's tap starts PlayerActivity with the local playlist path in "offlinePath".
        compose.onNodeWithText("Ready offline").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals(item.localPath, started.getStringExtra("offlinePath"))
        assertEquals(820001, started.getIntExtra("tmdbId", 0))
    }

    @Test
    fun anAes128FilmKeepsItsKeyAndInitMapAndRemoveDeletesIt() {
        openTitle("Milo and the Tide Machine")
        // A film has a single Download control on its details, so no scrolling is needed.
        compose.onNodeWithContentDescription("Download").performClick()
        runDownloads(finished(810003))
        val item = item(810003)!!
        assertEquals(item.error, OfflineStatus.Ready, item.status)
        val dir = File(item.localPath!!).parentFile!!
        val lines = File(dir, "index.m3u8").readLines()
        // The key line must carry a relative key file name and a 32-character IV, so playback does
        // not need the server.
        val key = Regex("#EXT-X-KEY:METHOD=AES-128,URI=\"(key_\\d{4}\\.key)\",IV=0x\\w{32}").find(lines.joinToString("\n"))!!.groupValues[1]
        val map = Regex("#EXT-X-MAP:URI=\"(map_\\d{4}\\.mp4)\"").find(lines.joinToString("\n"))!!.groupValues[1]
        val segments = lines.filter { it.startsWith("seg_") }
        assertEquals(4, segments.size)
        // The directory holds exactly these files and nothing else.
        assertEquals((listOf(key, map, "crypto.json", "index.m3u8") + segments).sorted(), dir.names())
        // An AES-128 key is 16 bytes.
        assertEquals(16L, File(dir, key).length())
        assertTrue(File(dir, "crypto.json").readText().startsWith("{\"method\":\"AES-128\",\"iv\":\"0x"))
        // Waits for the details control to show the finished state before leaving the screen.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Downloaded").fetchSemanticsNodes().isNotEmpty() }

        openWatchlist()
        deleteFromWatchlist("Milo and the Tide Machine")
        assertNull(item(810003))
        // Removing the item also deletes its directory.
        assertFalse(dir.exists())
    }

    @Test
    fun aTitleNoServerHasFailsWithItsMessage() {
        openTitle("Quiet Orbit")
        compose.onNodeWithContentDescription("Download").performClick()
        runDownloads(finished(810006))
        val item = item(810006)!!
        assertEquals(OfflineStatus.Failed, item.status)
        assertEquals("Couldn't find a stream to save. Try again.", item.error)
        // The saved server, then the rest of the auto chain, each once.
        val pages = StandIn.server.requests.filter { it.startsWith("/embed/") && it.contains("810006") }
        // One page per server in the auto chain for the title's IMDb id.
        assertEquals(StreamServers.autoChain("tt9100006").size, pages.size)
        openWatchlist()
        compose.waitForText("Couldn't find a stream to save. Try again.")
    }

    @Test
    fun aDownloadDeletedWhilePreparingIsDropped() {
        // vidfast, the saved server, has no stream for The Orbital, so the harvest lasts at least 22 s.
        openTitle("The Orbital")
        downloadFirstEpisode()
        openWatchlist()
        // This first runDownloads call builds the service and stops as soon as the harvest is
        // under way.
        runDownloads { item(820002)?.status == OfflineStatus.Preparing }
        deleteFromWatchlist("The Orbital")
        // The service stopping itself shows it noticed that the item was gone.
        runDownloads { shadowOf(service).isStoppedBySelf }
        assertNull(item(820002))
        // No playlist or segment for the title was fetched after the deletion.
        assertTrue(StandIn.server.requests.none { it.contains("/hls/820002-") })
        // Only the index file stays in the offline directory.
        assertEquals(emptyList<String>(), File(app.filesDir, "offline").names().filter { it != "index.json" })
    }

    @Test
    fun aDownloadTheStoppedServiceCutsShortStaysToRestart() {
        openTitle("The Orbital")
        downloadFirstEpisode()
        runDownloads { item(820002)?.status == OfflineStatus.Preparing }
        // The service's end cancels its runner mid-harvest: not a failure of the download.
        service!!.onDestroy()
        // About 1.5 s of both looper time and real time, so the cancellation can reach the
        // harvest.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // The item is still Preparing, not Failed, so a restarted service can take it up again.
        assertEquals(OfflineStatus.Preparing, item(820002)?.status)
    }

    @Test
    fun thePackagerTakesTheVariantNearest720RetriesASegmentAndRefusesSampleAes() = runBlocking {
        val packager = HlsOfflinePackager()
        // Fetches vidfast's embed page through StandIn.server.local and takes the playlist URL
        // from its "file" value.
        fun master(id: Int): String {
            val page = URL(StandIn.server.local(StreamServers.byId("vidfast").url("movie", id, "", 1, 1))).readText()
            return Regex("\"file\": \"([^\"]+)\"").find(page)!!.groupValues[1]
        }
        val dir = File(app.cacheDir, "pack")
        // Marks where this test's requests begin in the shared log.
        val before = StandIn.server.requests.size
        // The first fetch of this segment fails, so the packager has to retry it.
        StandIn.server.failOnce("/hls/810001/720p/seg2.ts")
        // The progress callback is ignored.
        val index = packager.pack(ResolvedStream(master(810001)), dir) { _, _ -> }
        val seen = StandIn.server.requests.drop(before)
        // Only the 720p variant's playlist was fetched, so no other variant was tried.
        assertEquals(listOf("/embed/cdn.vidfast.vc/hls/810001/720p/index.m3u8"), seen.filter { it.endsWith("index.m3u8") })
        // Two requests for seg2 mean exactly one retry.
        assertEquals(2, seen.count { it.endsWith("/720p/seg2.ts") })
        assertEquals(4, index.readLines().count { it.startsWith("seg_") })

        val refused = runCatching { packager.pack(ResolvedStream(master(810004)), dir) { _, _ -> } }.exceptionOrNull()
        assertEquals("This stream is protected and can't be saved.", refused?.message)
        // The refusal comes before any segment or key is downloaded.
        assertFalse(StandIn.server.requests.any { it.contains("/hls/810004/720p/seg") || it.endsWith("/hls/810004/720p/key.bin") })
    }
}
