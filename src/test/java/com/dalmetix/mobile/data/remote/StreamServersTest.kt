/*
 * Checks StreamServers URL building: the server chosen when no id is saved, the movie and episode
 * URL forms, and how withDubLang rewrites the language parameters for each server.
 */
package com.dalmetix.mobile.data.remote

import org.junit.Assert.assertEquals
import org.junit.Test

class StreamServersTest {

    @Test
    fun buildsMovieAndEpisodeUrlsWithDubs() {
        // A null id yields the default server.
        val default = StreamServers.preferred(null, "")
        assertEquals("https://vidfast.vc/movie/550?sub=en&lang=en&audio=en", default.url("movie", 550, "", 1, 1))
        // The third argument leaves this server's URL unchanged.
        val episode = default.url("tv", 1399, "tt0944947", 2, 3)
        assertEquals("https://vidfast.vc/tv/1399/2/3?sub=en&lang=en&audio=en", episode)
        // For the default server, every language parameter becomes tl and server=tl is appended.
        assertEquals(
            "https://vidfast.vc/tv/1399/2/3?sub=tl&lang=tl&audio=tl&server=tl",
            StreamServers.withDubLang(default.id, episode, "tl"),
        )

        val vix = StreamServers.preferred("vixsrc", "")
        // The other server's URL instead gets a single lang=fil for the same language code.
        assertEquals(
            "https://vixsrc.to/tv/1399/2/3?lang=fil",
            StreamServers.withDubLang(vix.id, vix.url("tv", 1399, "", 2, 3), "tl"),
        )
    }
}
