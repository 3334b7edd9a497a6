/*
 * Pins StreamProbe's rules. The first rule is the score it gives a candidate stream URL, with -1
 * for a URL it refuses; another is the rewrite of a DASH segment to its manifest. The rest are
 * caption detection with language and format, and the reading and matching of audio languages.
 * Every check calls StreamProbe directly on strings or parsed URIs, so no page or server is
 * involved; Robolectric supplies android.net.Uri.
 */
package com.dalmetix.mobile.player

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The rules need no app: a plain Application keeps them apart from the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamProbeTest {

    @Test
    fun scoresStreamsByKindHostPathAndToken() {
        // Among the accepted cases, a tokened master playlist scores highest (78). Then come the
        // DASH manifest (66), a plain index.m3u8 (26), a URL known only by its accept header (18)
        // and a bare .mp4 (6).
        assertEquals(78, StreamProbe.score("https://cdn.vidfast.vc/hls/master.m3u8?token=abc"))
        // A DASH segment is rewritten to its manifest before it is scored.
        assertEquals(
            "https://x.hakunaymatata.com/dash/720/index.mpd",
            StreamProbe.harvestUrl("https://x.hakunaymatata.com/dash/720/init-stream.m4s"),
        )
        assertEquals(66, StreamProbe.score("https://x.hakunaymatata.com/dash/720/init-stream.m4s"))
        assertEquals(26, StreamProbe.score("https://media.example.org/video/index.m3u8"))
        assertEquals(6, StreamProbe.score("https://media.example.org/film.mp4"))
        assertEquals(18, StreamProbe.score("https://media.example.org/stream", mapOf("accept" to "application/vnd.apple.mpegurl")))
    }

    @Test
    fun rejectsAdsSubtitlesAndNonStreams() {
        // -1 marks a refused URL. Here that is a subtitle file, an ad path, an ad host or
        // subdomain, a query asking for another type, and an HTML page.
        assertEquals(-1, StreamProbe.score("https://cdn.vidfast.vc/subs/en.vtt"))
        assertEquals(-1, StreamProbe.score("https://media.example.org/ads/preroll.m3u8"))
        assertEquals(-1, StreamProbe.score("https://ads.example.org/clip.mp4"))
        assertEquals(-1, StreamProbe.score("https://securepubads.doubleclick.net/x.m3u8"))
        // A stream extension alone is not enough: the type=video query still gives -1.
        assertEquals(-1, StreamProbe.score("https://media.example.org/get.m3u8?type=video"))
        assertEquals(-1, StreamProbe.score("https://media.example.org/page.html"))
    }

    @Test
    fun detectsCaptionsWithTheirLanguageAndFormat() {
        // The English name in the lang query becomes the code en, which serves as both language
        // and label.
        val vtt = StreamProbe.caption(Uri.parse("https://cdn.example.org/subs/file.vtt?lang=English"))!!
        assertEquals("en", vtt.language)
        assertEquals("en", vtt.label)
        assertEquals("vtt", vtt.kind)
        // The region part of es_mx is dropped, leaving es.
        val srt = StreamProbe.caption(Uri.parse("https://cdn.example.org/subs/es_mx.srt"))!!
        assertEquals("es", srt.language)
        assertEquals("srt", srt.kind)
        // A caller's hint wins over the URL.
        assertEquals("fr", StreamProbe.caption(Uri.parse("https://cdn.example.org/en.vtt"), "French")!!.language)
        // A .vtt under a thumbs path is not taken as a caption, and neither is a playlist or a
        // file on an ad host, so all three give null.
        assertNull(StreamProbe.caption(Uri.parse("https://cdn.example.org/thumbs/sprite.vtt")))
        assertNull(StreamProbe.caption(Uri.parse("https://cdn.example.org/video.m3u8")))
        assertNull(StreamProbe.caption(Uri.parse("https://doubleclick.net/en.vtt")))
    }

    @Test
    fun readsTheRequestedAudioLanguage() {
        // lang is preferred over dubLang and is lowercased. An empty lang falls back to dubLang,
        // and with neither parameter the answer is en.
        assertEquals("ja", StreamProbe.preferredAudioLang("https://h/x.m3u8?lang=JA&dubLang=es"))
        assertEquals("es", StreamProbe.preferredAudioLang("https://h/x.m3u8?lang=&dubLang=ES"))
        assertEquals("en", StreamProbe.preferredAudioLang("https://h/x.m3u8"))
        // A regional tag such as en-US counts as the requested en.
        assertEquals(AudioPresence.Present, StreamProbe.audioPresence("en", listOf("ja", "en-US")))
        assertTrue(StreamProbe.languageMatches("en", "English (US)"))
        // Matching is by whole language, not by substring: ben contains en but does not match.
        assertFalse(StreamProbe.languageMatches("en", "ben"))
        // Full names and three-letter codes give their two-letter code.
        assertEquals(listOf("es", "de", "pt", "en", "fr"), listOf("Spanish", "ger", "Portuguese", "eng", "fr-CA").map(StreamProbe::canonicalLang))
    }
}
