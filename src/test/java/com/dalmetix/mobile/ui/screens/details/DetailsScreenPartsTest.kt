/*
 * Tests two details-screen helpers under Robolectric: trailerHtml, which builds a player page for
 * a video id, and detailsScreenDownloadState, which picks the offline item that matches the open
 * title. The trailer test checks that the page carries the named JavaScript globals and player
 * variables, and how the autoplay and unmute flags change them. The download test lists decoy
 * items that differ from the open title by media, by id or by episode.
 */
package com.dalmetix.mobile.ui.screens.details

import android.app.Application
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.offline.OfflineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsScreenPartsTest {

    @Test
    fun trailerPageEmbedsTheIdAndDefinesThePlayerContract() {
        val page = trailerHtml("aB3_x-9", autoplay = true, unmute = false)
        assertTrue(page.contains("videoId: 'aB3_x-9'"))
        // With autoplay on and unmute off, the player variables read autoplay 1 and mute 1.
        listOf("window.__dalmetixYt = new YT.Player", "window.__dalmetixPlayOk = 0", "window.__dalmetixMute = function",
            "window.__dalmetixUnmute = function", "YT.PlayerState.PLAYING) window.__dalmetixPlayOk += 1",
            "autoplay: 1, mute: 1, playsinline: 1, rel: 0").forEach { assertTrue(it, page.contains(it)) }
        // Flipping both flags turns both variables to 0.
        val quiet = trailerHtml("aB3_x-9", autoplay = false, unmute = true)
        assertTrue(quiet.contains("autoplay: 0, mute: 0,"))
        // With autoplay off, the page must not hold this playback call with a literal true
        // condition.
        assertFalse(quiet.contains("if (true) e.target.playVideo()"))
    }

    @Test
    fun downloadStateMatchesTheTitleAndForTvTheEpisode() {
        fun state(media: String, id: Int) = DetailsUiState(
            details = TitleDetails(Title(id, media, "T", "", null, null, 0.0, "2020"), "", "", emptyList(), emptyList(), similar = emptyList()),
        )
        fun item(media: String, id: Int, season: Int, episode: Int) =
            OfflineItem(key = "$media-$id-$season-$episode", media = media, titleId = id, season = season, episode = episode, name = "T")
        val s1e2 = item("tv", 7, 1, 2)
        // Each decoy differs from tv 7 S1E2 in one way: the media, the id, or the episode (S1E1
        // comes before S1E2 in the list).
        val downloads = listOf(item("movie", 7, 1, 1), item("tv", 8, 1, 1), item("tv", 7, 1, 1), s1e2)
        // For a show the season and episode both count, so the earlier tv 7 S1E1 item is passed
        // over.
        assertEquals(s1e2, detailsScreenDownloadState(state("tv", 7), downloads, 1, 2))
        // No item for tv 7 has season 2, so the result is null.
        assertNull(detailsScreenDownloadState(state("tv", 7), downloads, 2, 2))
        // A movie matches whatever season and episode are selected; another id or media does not.
        assertEquals(downloads[0], detailsScreenDownloadState(state("movie", 7), downloads, 3, 4))
        assertNull(detailsScreenDownloadState(state("movie", 9), downloads, 1, 1))
        // A default DetailsUiState, built without details, matches no item.
        assertNull(detailsScreenDownloadState(DetailsUiState(), downloads, 1, 1))
    }
}
