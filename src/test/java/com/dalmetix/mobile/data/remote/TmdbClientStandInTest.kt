/*
 * Runs TmdbClient and AniListApi against the local StubServer. The client gets the stub's base URL
 * and key through TmdbClient.create, and AniListApi is pointed at the stub through the
 * dalmetix.anilist.url system property, which teardown clears before closing the server. The tests
 * check that details requests append credits and videos, that discover filters by genre, and that
 * multi search returns people whose credits can be fetched. They also check that a rejected key
 * becomes the setup message and that AniList pages are filtered by shelf.
 */
package com.dalmetix.mobile.data.remote

import com.dalmetix.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The TMDB and AniList clients as the repository calls them, against the local stand-in. */
class TmdbClientStandInTest {

    private val stub = StubServer().start()
    /**
     * The key is passed as a function, so the client reads it from the stub whenever it calls it.
     */
    private val api = TmdbClient.create(baseUrl = stub.tmdbUrl, apiKey = { stub.apiKey })

    @After
    fun stop() {
        System.clearProperty("dalmetix.anilist.url")
        stub.close()
    }

    @Test
    fun detailsCarryTheAppendedParts() = runBlocking {
        val details = api.details("tv", 820001)
        assertEquals("Harrow Lane", details.name)
        assertEquals(3, details.numberOfSeasons)
        assertTrue(details.seasons.isNotEmpty())
        assertTrue(details.credits!!.cast.isNotEmpty())
        assertTrue(details.videos!!.results.any { it.site == "YouTube" })
        // Credits come back with the details through append_to_response and not through a separate
        // request.
        assertTrue(stub.requests.any { "append_to_response=" in it && "credits" in it })
    }

    @Test
    fun discoverFiltersByGenreAndCountsPages() = runBlocking {
        val page = api.discover("tv", page = 1, genres = "16", includeAdult = false)
        assertTrue(page.results.isNotEmpty())
        assertTrue(page.results.all { 16 in it.genreIds })
        // The stub's genre-16 results fit on a single page.
        assertEquals(1, page.totalPages)
    }

    @Test
    fun multiSearchFindsPeopleBesideTitles() = runBlocking {
        val hits = api.search("Mara Ellison").results
        // first() throws, failing the test, if no person is among the hits.
        val person = hits.first { it.mediaType == "person" }
        assertEquals("Acting", person.knownForDepartment)
        assertTrue(api.personCredits(person.id).cast.any { it.mediaType == "movie" })
    }

    @Test
    fun aRejectedKeyBecomesTheSetupMessage() = runBlocking {
        val rejected = TmdbClient.create(baseUrl = stub.tmdbUrl, apiKey = { "wrong" })
        // runCatching captures the failure, and the !! fails the test if the call succeeded.
        val error = runCatching { rejected.configuration() }.exceptionOrNull()!!
        assertTrue(error.userFacingMessage(), error.userFacingMessage().contains("API key"))
    }

    @Test
    fun aniListPagesFollowTheShelf() = runBlocking {
        // The property is set inside this test because it is the only one that calls AniList.
        System.setProperty("dalmetix.anilist.url", stub.aniListUrl)
        val movies = AniListApi().page(AnimeShelf.Movies, 1)
        assertTrue(movies.media.isNotEmpty())
        assertTrue(movies.media.all { it.format == "MOVIE" })
        // hasNext is false because the movie shelf has a single page.
        assertFalse(movies.hasNext)
    }
}
