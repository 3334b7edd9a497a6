package com.dalmetix.mobile

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.dalmetix.stubs.ShadowStandInWebView
import java.io.File
import java.net.URI
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Playback from the Play button to the player, against the stand-ins: embed pages through the
 * WebView stand-in, the streams' playlists, OpenSubtitles and TMDB. Under Robolectric ExoPlayer
 * fetches the stand-in's playlists and segments but renders nothing, so a stream never plays to
 * its end here: the end of an episode, and progress, come through the web playback mode's
 * window.Dalmetix bridge, as PlayerJs reports them from a page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInWebView::class])
class PlayerTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = StandIn.start()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    /**
     * Robolectric's looper reset at the end of an earlier test can drop the post Compose's main
     * dispatcher (AndroidUiDispatcher.Main) waits on, leaving it, and the global snapshot's apply
     * notifications with it, stuck for the rest of the run, so that every compose wait ends "not
     * idle". Its dispatch callback, posted again, drains it.
     */
    @Before
    fun unstickComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A player left running would go on asking the shared stand-in for pages: its work stops. */
    @After
    fun stopPlayers() {
        players.forEach {
            it.get().lifecycleScope.cancel()
            it.get().nativePlayer?.release()
        }
        settleStore()
    }

    @Test
    fun playOnAFilmStartsThePlayerWhichHandsItTheStandInPlaylist() {
        launchSignedIn()
        openDetails("Ember", "The Ember Crown")
        compose.onNodeWithText("Play").performClick()
        val player = startedPlayer()
        assertEquals(listOf("movie", 810001), listOf(player.media, player.tmdbId))
        // Only the player asks for a variant of the master playlist.
        until("the player's request for the stream") { requested(variantOf("vidfast.vc", "810001")) }
    }

    @Test
    fun aServerWhosePageNamesNoStreamFallsThroughToTheNext() {
        signIn()
        val before = StandIn.server.requests.size
        play("movie", 810002)
        until("VixSrc's stream", seconds = 60) { requested(variantOf("vixsrc.to", "810002")) }
        assertEquals(listOf("vidfast.vc", "moviesapi.to", "vixsrc.to"), pagesSince(before))
    }

    @Test
    fun theSourcePickerSwitchesAndSavesTheServer() {
        signIn()
        val player = play("movie", 810001)
        until("VidFast's stream") { requested(variantOf("vidfast.vc", "810001")) }
        player.findViewById<View>(R.id.dalmetix_source)!!.performClick()
        compose.waitForText("VixSrc")
        compose.onNodeWithText("VixSrc").performClick()
        // Left to the chain, VixSrc would come after MoviesAPI's 22 s wait.
        until("VixSrc's stream") { requested(variantOf("vixsrc.to", "810001")) }
        until("the saved server") { runBlocking { prefs.streamServer() } == "vixsrc" }
    }

    @Test
    fun anOpenSubtitlesSearchAppliesASubtitle() {
        signIn()
        val player = play("movie", 810001)
        until("VidFast's stream") { requested(variantOf("vidfast.vc", "810001")) }
        val srt = File(app.cacheDir, "dalmetix-os.srt").apply { delete() }
        player.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)!!.performClick()
        compose.waitForText("Search OpenSubtitles")
        compose.onNodeWithText("Search OpenSubtitles").performClick()
        until("the subtitle file") { srt.exists() }
        assertTrue(srt.readText().contains("The Ember Crown"))
        assertEquals(6100001L, player.selectedOsFileId)
        // The choice is written on its own, beside the file.
        until("the saved caption choice") { runBlocking { prefs.captionSource() } == "opensubtitles" }
    }

    @Test
    fun afterS1E1EndsTheNextEpisodeCardPlaysS1E2() {
        signIn()
        val player = play("tv", 820001, 1, 1)
        // Native playback fails here and every page is tried: the first server's page then plays.
        val bridge = until("web playback", seconds = 120) { bridgeOf(player) }
        bridge.call("onPlaying")
        bridge.call("onEnded")
        compose.waitForText("Next Episode · 15s")
        val before = StandIn.server.requests.size
        compose.mainClock.advanceTimeBy(14_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pagesSince(before).isEmpty())
        compose.mainClock.advanceTimeBy(1_000)
        until("the card's countdown to start S1E2") { requestedSince(before, "/embed/vidfast.vc/tv/820001/1/2") }
        assertEquals(2, player.episode)
    }

    @Test
    fun theEpisodePickerSwitchesEpisode() {
        signIn()
        val player = play("tv", 820001, 1, 1)
        until("VidFast's stream") { requested(variantOf("vidfast.vc", "820001-1-1")) }
        player.findViewById<View>(R.id.dalmetix_episodes)!!.performClick()
        compose.waitForText("2. The Long Quiet")
        val before = StandIn.server.requests.size
        // The second card's play badge.
        compose.onAllNodesWithContentDescription("Play")[1].performClick()
        until("S1E2's page") { requestedSince(before, "/embed/vidfast.vc/tv/820001/1/2") }
        assertEquals(listOf(1, 2), listOf(player.season, player.episode))
    }

    @Test
    fun captionsThePageReportsPlayWithTheStreamItReportsAfterThemAndFromTheStreamTurnsThemOn() {
        signIn()
        runBlocking { prefs.saveCaptionChoice("off", "", "") }
        val player = play("tv", 820001, 1, 2)
        val bridge = until("web playback", seconds = 120) { bridgeOf(player) }
        player.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)!!.performClick()
        compose.waitForText("From the stream")
        compose.onNodeWithText("From the stream").performClick()
        val page = webOf(player)!!.url!!
        val html = URL(StandIn.server.local(page)).readText()
        val captions = Regex("""src="([^"]+\.vtt)""").findAll(html).map { URI(page).resolve(it.groupValues[1]).toString() }.toList()
        captions.forEach { bridge.call("onCaptionLang", it, it.substringAfterLast('/').substringBefore('.')) }
        bridge.call("onStream", Regex("\"file\": \"([^\"]+)\"").find(html)!!.groupValues[1])
        val exo = player.nativePlayer!!.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(player.nativePlayer) as ExoPlayer
        assertEquals(2, captions.size)
        assertEquals(captions, exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.uri.toString() })
        assertTrue(C.TRACK_TYPE_TEXT !in exo.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun progressShowsInContinueWatchingOnHome() {
        launchSignedIn()
        openDetails("Kilometer", "Kilometer Zero")
        compose.onNodeWithText("Play").performClick()
        val player = startedPlayer()
        // No server has this film: its first server's page plays and reports its progress.
        val bridge = until("web playback", seconds = 160) { bridgeOf(player) }
        bridge.call("onPlaying")
        bridge.call("onProgress", 0.4f)
        player.finish()
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        compose.waitForText("Continue Watching")
        compose.waitUntil(15_000) {
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.4f, 0f..1f)))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun signIn() {
        clearStore()
        runBlocking {
            prefs.saveApiKey(StandIn.server.apiKey)
            prefs.setActiveProfile("default")
        }
    }

    private fun openDetails(query: String, name: String) {
        compose.waitForText("Watchlist")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.search(query)
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Play")
    }

    /** The activity the Play tap asked for, run. */
    private fun startedPlayer(): PlayerActivity {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        return run(intent)
    }

    private fun play(media: String, id: Int, season: Int? = null, episode: Int? = null): PlayerActivity =
        run(PlayerActivity.intent(app, media, id, season, episode, ""))

    private fun run(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also(players::add).get()

    /**
     * Runs the app's clock on 100 ms at a time, giving its network threads real time too, until
     * [result] gives something; fails after [seconds] of the app's time.
     */
    private fun <T : Any> until(what: String, seconds: Int = 20, result: () -> T?): T {
        repeat(seconds * 10) {
            result()?.takeIf { it != false }?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        throw AssertionError("No $what after $seconds s")
    }

    private fun requested(pattern: Regex): Boolean? = StandIn.server.requests.any { pattern.matches(it) }.takeIf { it }

    private fun requestedSince(before: Int, prefix: String): Boolean? =
        StandIn.server.requests.drop(before).any { it.startsWith(prefix) }.takeIf { it }

    private fun variantOf(host: String, id: String) = Regex("/embed/cdn\\.${Regex.escape(host)}/hls/$id/\\d+p/index\\.m3u8")

    /** The hosts whose embed pages were asked for since [before], in order. */
    private fun pagesSince(before: Int): List<String> =
        StandIn.server.requests.drop(before).mapNotNull { Regex("/embed/([^/]+)/(?:movie|tv)/").find(it)?.groupValues?.get(1) }

    /** The player's visible page, once it plays one. */
    private fun webOf(player: PlayerActivity): WebView? {
        val content = player.findViewById<ViewGroup>(android.R.id.content)!!
        return (content.getChildAt(0) as ViewGroup).let { host ->
            (0 until host.childCount).map(host::getChildAt).firstOrNull { it is WebView && it.visibility == View.VISIBLE }
        } as WebView?
    }

    /** window.Dalmetix of the player's visible page, once it plays one. */
    private fun bridgeOf(player: PlayerActivity): Any? =
        webOf(player)?.let { Shadow.extract<ShadowWebView>(it).getJavascriptInterface("Dalmetix") }

    /** Calls a bridge method as the page's script does. */
    private fun Any.call(method: String, vararg args: Any) {
        javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(this, *args)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
