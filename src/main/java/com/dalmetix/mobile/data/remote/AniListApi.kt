/*
 * Loads pages of anime listings from AniList's GraphQL endpoint for four shelves. Each public call
 * moves onto the IO dispatcher and delegates to fetch. fetch builds the query text from the page,
 * sort, and optional format or season filters. It posts the query, then decodes the JSON envelope
 * into an AniListPageResult.
 */
package com.dalmetix.mobile.data.remote

import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Public AniList GraphQL (no key). POST {"query":...}. Always filters isAdult:false.
 */
class AniListApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Ignoring unknown keys lets the response carry fields the envelope classes don't declare
     * without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun trending(page: Int) = withContext(Dispatchers.IO) { fetch(page, "TRENDING_DESC") }
    suspend fun popular(page: Int) = withContext(Dispatchers.IO) { fetch(page, "POPULARITY_DESC") }
    suspend fun movies(page: Int) = withContext(Dispatchers.IO) { fetch(page, "POPULARITY_DESC", format = "MOVIE") }
    suspend fun season(page: Int) = withContext(Dispatchers.IO) {
        // The season is resolved when the call runs, so a call in May filters SPRING of that year.
        val (s, y) = currentSeason(); fetch(page, "POPULARITY_DESC", season = s, year = y)
    }

    /**
     * This when has no else branch, so a new AnimeShelf value will not compile until it is mapped
     * here.
     */
    suspend fun page(shelf: AnimeShelf, page: Int): AniListPageResult = when (shelf) {
        AnimeShelf.Trending -> trending(page)
        AnimeShelf.Season -> season(page)
        AnimeShelf.Popular -> popular(page)
        AnimeShelf.Movies -> movies(page)
    }

    private fun fetch(
        page: Int,
        sort: String,
        format: String? = null,
        season: String? = null,
        year: Int? = null,
    ): AniListPageResult {
        // The season filter is added only when both season and year are present; one without the
        // other adds nothing.
        val seasonArg = if (season != null && year != null) ", season: $season, seasonYear: $year" else ""
        val formatArg = if (format != null) ", format: $format" else ""
        // Values are spliced straight into the query text rather than passed as GraphQL variables.
        // Each page holds at most 24 items.
        val query = """
            query {
              Page(page: $page, perPage: 24) {
                pageInfo { hasNextPage }
                media(type: ANIME, sort: [$sort], isAdult: false$formatArg$seasonArg) {
                  id
                  format
                  seasonYear
                  title { romaji english }
                  startDate { year }
                }
              }
            }
        """.trimIndent()
        val body = json.encodeToString(GraphQlBody(query)).toRequestBody("application/json".toMediaType())
        // A JVM system property can redirect the endpoint, for example to a local test server.
        val req = Request.Builder()
            .url(System.getProperty("dalmetix.anilist.url", "https://graphql.anilist.co"))
            .post(body)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        // execute blocks the thread, which is why callers wrap fetch in Dispatchers.IO.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Any non-2xx status throws with the code, after the body has been read.
            if (!resp.isSuccessful) throw IllegalStateException("AniList ${resp.code}")
            val env = json.decodeFromString<AniListEnvelope>(text)
            val pg = env.data?.page
            // A missing data or page object yields an empty list with hasNextPage false rather
            // than an error.
            return AniListPageResult(pg?.media.orEmpty(), pg?.pageInfo?.hasNextPage == true)
        }
    }

    companion object {
        /** Current AniList season bucket from the calendar month. */
        fun currentSeason(): Pair<String, Int> {
            val now = LocalDate.now()
            // Months map to quarters: 1–3 WINTER, 4–6 SPRING, 7–9 SUMMER, 10–12 FALL. The month
            // comes from the system default time zone.
            val season = when (now.monthValue) {
                in 1..3 -> "WINTER"
                in 4..6 -> "SPRING"
                in 7..9 -> "SUMMER"
                else -> "FALL"
            }
            return season to now.year
        }
    }
}
