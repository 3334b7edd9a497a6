/*
 * Runs playback's network jobs against the StandIn server, which logs the path of each request it
 * gets. The jobs are StreamHarvester loading an embed page in a WebView, StreamProbe and AdBlock
 * judging that page's requests, and OpenSubtitles search and download. ShadowStandInWebView is
 * installed as a Robolectric shadow, and the server is started once, before any test of the class.
 * Each harvest runs as a coroutine while the paused main looper is advanced by a set time, so the
 * page's work and the harvester's timeout run on the test's clock.
 */
package com.dalmetix.mobile.player

import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalmetix.mobile.StandIn
import com.dalmetix.mobile.app
import com.dalmetix.mobile.data.remote.StreamServers
import com.dalmetix.stubs.ShadowStandInWebView
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Playback's network jobs against the stand-ins: embed pages through the WebView stand-in, and
// OpenSubtitles.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInWebView::class])
class PlayerStandInTest {

    /**
     * StandIn.start() runs once before the first test, so every embed URL built below and every
     * OpenSubtitles call has the server running.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = StandIn.start()
    }

    /**
     * Builds a server's embed URL for a title and then adds the dub language. The 1 and 2 are the
     * season and episode, which the vixsrc caption paths below carry as 820001-1-2.
     */
    private fun embed(server: String, kind: String = "movie", tmdbId: Int = 810001) =
        StreamServers.withDubLang(server, StreamServers.byId(server).url(kind, tmdbId, "", 1, 2), "en")

    /** Runs harvest() while the paused main looper is advanced by [time]. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun harvest(embedUrl: String, time: Duration): ResolvedStream? {
        // Dispatchers.Unconfined starts harvest() at once on this thread, so its work is already
        // queued on the main looper when idleFor() runs it; the Deferred stays incomplete until
        // the looper is advanced.
        val result = CoroutineScope(Dispatchers.Unconfined).async { StreamHarvester(app).harvest(embedUrl) }
        shadowOf(Looper.getMainLooper()).idleFor(time)
        // A harvest still pending after the given time fails here with a message, because
        // getCompleted() throws on an unfinished Deferred.
        assertTrue("harvest still running", result.isCompleted)
        return result.getCompleted()
    }

    @Test
    fun harvestsTheMasterPlaylistAndBlocksTheAd() {
        val before = StandIn.server.requests.size
        val stream = harvest(embed("vidfast"), Duration.ofSeconds(2))!!
        // The token is read back from the result, so the checks do not depend on its value; the
        // same token must then appear in the request log.
        val token = Regex("token=(\\w+)").find(stream.url)!!.groupValues[1]
        assertEquals("${StandIn.server.baseUrl}/embed/cdn.vidfast.vc/hls/810001/master.m3u8?token=$token", stream.url)
        assertEquals(58, stream.score)
        assertEquals("https://vidfast.vc/", stream.headers["Referer"])
        assertTrue(stream.headers["User-Agent"]!!.contains("Chrome/"))
        // Only requests after the count taken before the harvest belong to this test, because the
        // server's log spans the whole class.
        val seen = StandIn.server.requests.drop(before)
        assertTrue(seen.contains("/embed/vidfast.vc/movie/810001?sub=en&lang=en&audio=en"))
        assertTrue(seen.contains("/embed/cdn.vidfast.vc/hls/810001/master.m3u8?token=$token"))
        // The page's ad request must be answered inside the WebView, so no logged path mentions
        // the ad host.
        assertTrue(seen.none { it.contains("doubleclick") })
    }

    @Test
    fun aPageWithoutAStreamGivesNothingAfterTheTimeout() {
        val before = StandIn.server.requests.size
        // moviesapi's page yields no stream, so harvest() gives null only after its own timeout,
        // which 22 seconds of looper time cover; the log then holds the embed page alone.
        assertNull(harvest(embed("moviesapi"), Duration.ofSeconds(22)))
        assertEquals(listOf("/embed/moviesapi.to/movie/810001?autoplay=1"), StandIn.server.requests.drop(before))
    }

    @Test
    fun captionFilesThePageNamesResolveToSubtitles() {
        val captions = mutableListOf<ResolvedSubtitle>()
        val view = WebView(app)
        // Every request the page makes passes through here. StreamProbe.caption() collects caption
        // URLs, and AdBlock.response() answers blocked ones, with null letting the rest load.
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                StreamProbe.caption(request.url)?.let(captions::add)
                return AdBlock.response(request.url)
            }
        }
        view.loadUrl(embed("vixsrc", "tv", 820001))
        // idle() runs the tasks due now without moving the clock forward, and that is enough for
        // the page to ask for its caption files.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                ResolvedSubtitle("https://vixsrc.to/subs/820001-1-2/en.vtt", "en", "en", "vtt"),
                ResolvedSubtitle("https://vixsrc.to/subs/820001-1-2/es.vtt", "es", "es", "vtt"),
            ),
            captions,
        )
        // StandIn.server.local() gives a fetchable address for the caption's vixsrc URL, so the
        // file's text can be checked for its language tag and episode.
        assertTrue(URL(StandIn.server.local(captions[0].url)).readText().contains("[en] Harrow Lane S01E02 1/"))
    }

    @Test
    fun searchesAndDownloadsSubtitlesPlainAndGzipped() = runBlocking {
        val hits = OpenSubtitles.search(CaptionQuery("The Ember Crown", imdbId = "tt9100001", tmdbId = 810001))
        // English only, most downloaded first.
        assertEquals(listOf(6100001L, 6100002L), hits.map { it.fileId })
        assertTrue(OpenSubtitles.download(6100001).startsWith("1\n00:00:01,000 --> 00:00:04,000\nThe Ember Crown\n"))
        // single() also asserts that the episode query finds exactly one file.
        val episode = OpenSubtitles.search(CaptionQuery("Harrow Lane", tmdbId = 820001, media = "tv", season = 1, episode = 2)).single()
        // Served gzipped.
        assertTrue(OpenSubtitles.download(episode.fileId).contains("Season 1, episode 2: The Long Quiet"))
    }
}
