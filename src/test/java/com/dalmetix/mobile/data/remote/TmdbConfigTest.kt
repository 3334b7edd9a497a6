/*
 * Checks that TmdbConfig builds the API base and the image URLs for each size. By default these
 * use the TMDB hosts, and once the dalmetix.tmdb.url and dalmetix.tmdb.images system properties
 * are set they use those. The values change within one test, so the properties are read at each
 * access.
 */
package com.dalmetix.mobile.data.remote

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TmdbConfigTest {

    @After
    fun clearProperties() {
        // Both properties are cleared so later tests see the default hosts.
        System.clearProperty("dalmetix.tmdb.url")
        System.clearProperty("dalmetix.tmdb.images")
    }

    @Test
    fun buildsUrlsFromTheRealServiceOrTheProperties() {
        assertEquals("https://api.themoviedb.org/3/", TmdbConfig.apiBaseUrl)
        assertEquals("https://image.tmdb.org/t/p/w500/p.jpg", TmdbConfig.posterUrl("/p.jpg"))
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", TmdbConfig.backdropUrl("/b.jpg"))
        // A null or blank path gives null in place of a URL.
        assertNull(TmdbConfig.stillUrl(null))
        assertNull(TmdbConfig.logoUrl(" "))

        System.setProperty("dalmetix.tmdb.url", "http://127.0.0.1:8089/3/")
        System.setProperty("dalmetix.tmdb.images", "http://127.0.0.1:8089/img/")
        assertEquals("http://127.0.0.1:8089/3/", TmdbConfig.apiBaseUrl)
        // Profile images use the w185 size under the overridden image base.
        assertEquals("http://127.0.0.1:8089/img/w185/f.jpg", TmdbConfig.profileUrl("/f.jpg"))
    }
}
