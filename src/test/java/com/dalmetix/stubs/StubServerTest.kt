package com.dalmetix.stubs

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StubServerTest {
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /** Status and parsed body of a GET (or a POST when [body] is given). */
    private fun call(url: String, body: String? = null): Pair<Int, JsonObject> {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to Json.parseToJsonElement(stream.use { it.readBytes().decodeToString() }).jsonObject
    }

    private fun tmdb(path: String) = call("${server.tmdbUrl}$path${if ('?' in path) '&' else '?'}api_key=${server.apiKey}")

    private fun JsonObject.results() = getValue("results").jsonArray.map { it.jsonObject }
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

    @Test
    fun checksTheKeyAndFiltersAndPagesDiscover() {
        val (status, error) = call("${server.tmdbUrl}movie/popular?api_key=wrong")
        assertEquals(401, status)
        assertEquals(7, error.int("status_code"))

        val either = tmdb("discover/movie?with_genres=16%7C10751").second.results()
        val both = tmdb("discover/movie?with_genres=16,10751").second.results()
        fun genres(row: JsonObject) = row.getValue("genre_ids").jsonArray.map { it.jsonPrimitive.int }
        assertTrue(either.all { 16 in genres(it) || 10751 in genres(it) })
        assertTrue(both.isNotEmpty() && both.all { 16 in genres(it) && 10751 in genres(it) })
        assertTrue(either.size > both.size)

        // The adult films stay out unless include_adult is set; what is left spans two pages.
        val first = tmdb("discover/movie").second
        val second = tmdb("discover/movie?page=2").second
        assertEquals(2, first.int("total_pages"))
        assertEquals(first.int("total_results"), first.results().size + second.results().size)
        assertEquals(first.int("total_results") + 2, tmdb("discover/movie?include_adult=true").second.int("total_results"))
    }

    @Test
    fun mergesAppendedPartsAndKeepsAiringDatesAroundToday() {
        val movie = tmdb("movie/810001?append_to_response=videos,credits,external_ids").second
        assertEquals(movie.getValue("imdb_id"), movie.getValue("external_ids").jsonObject.getValue("imdb_id"))
        assertTrue(movie.getValue("videos").jsonObject.results().size > 1)
        assertTrue(movie.getValue("credits").jsonObject.getValue("crew").jsonArray.any { it.jsonObject["job"]?.jsonPrimitive?.content == "Director" })
        assertEquals(404, tmdb("movie/1").first)

        val show = tmdb("tv/820002").second
        val today = LocalDate.now()
        fun air(key: String) = LocalDate.parse(show.getValue(key).jsonObject.getValue("air_date").jsonPrimitive.content)
        assertTrue(!air("last_episode_to_air").isAfter(today) && air("next_episode_to_air").isAfter(today))
    }

    @Test
    fun multiSearchReturnsPeopleWithTheirWork() {
        val rows = tmdb("search/multi?query=ellison").second.results()
        val person = rows.first { it["media_type"]?.jsonPrimitive?.content == "person" }
        assertEquals("Mara Ellison", person.getValue("name").jsonPrimitive.content)
        assertEquals("Acting", person.getValue("known_for_department").jsonPrimitive.content)
        assertTrue(person.getValue("known_for").jsonArray.isNotEmpty())
        val credits = tmdb("person/700001/combined_credits").second
        assertTrue(credits.getValue("cast").jsonArray.map { it.jsonObject.getValue("media_type").jsonPrimitive.content }.containsAll(listOf("movie", "tv")))
    }

    @Test
    fun aniListFiltersSortsAndPages() {
        fun page(args: String) = call(server.aniListUrl, Json.encodeToString(JsonObject.serializer(), obj("query" to
            "query { Page($args) { pageInfo { hasNextPage } media(type: ANIME, sort: [TRENDING_DESC], isAdult: false, format: MOVIE) { id } } }")))
            .second.getValue("data").jsonObject.getValue("Page").jsonObject
        val first = page("page: 1, perPage: 1")
        val media = first.getValue("media").jsonArray.single().jsonObject
        assertEquals("MOVIE", media.getValue("format").jsonPrimitive.content)
        assertEquals("Starlight Courier: The Movie", media.getValue("title").jsonObject.getValue("english").jsonPrimitive.content)
        assertEquals("true", first.getValue("pageInfo").jsonObject.getValue("hasNextPage").jsonPrimitive.content)
        assertEquals("false", page("page: 2, perPage: 1").getValue("pageInfo").jsonObject.getValue("hasNextPage").jsonPrimitive.content)
    }
}
