package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AniListApi
import com.dalmetix.mobile.data.remote.AniListMedia
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.data.remote.TmdbApiService
import com.dalmetix.mobile.data.remote.dto.TitleDto
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Serves catalogue content from TMDB, with anime shelves sourced from AniList and
 * matched back to TMDB titles.
 */
class DalmetixRepository(
    private val api: TmdbApiService,
    private val aniList: AniListApi,
) {
    // AniList media id -> resolved TMDB title.
    private val animeTmdbCache = ConcurrentHashMap<Int, Title>()

    suspend fun animePage(shelf: AnimeShelf, page: Int): PagedTitles {
        // Kids mode never queries AniList and gets one empty page.
        if (kidsMode()) return PagedTitles(1, 1, emptyList())
        return try {
            val result = aniList.page(shelf, page)
            // When AniList reports no next page, the second value stays at the current page.
            PagedTitles(page, if (result.hasNext) page + 1 else page, resolveAnime(result.media))
        } catch (_: Throwable) {
            // If AniList fails, fall back to TMDB's animation TV rather than showing
            // an empty screen.
            val fallback = api.discover("tv", page, "16")
            // Clamped to 1..500, so an empty result still reports one page.
            PagedTitles(
                fallback.page,
                fallback.totalPages.coerceIn(1, 500),
                releasedTitles(fallback.results, "tv"),
            )
        }
    }

    /**
     * Kids-mode discover query. Movies are additionally limited to US certification PG
     * or lower, and [isKidsSafe] filters the returned rows client-side.
     */
    private suspend fun kidsDiscover(
        media: String,
        page: Int = 1,
        sortBy: String = "popularity.desc",
        genreId: Int? = null,
    ): PagedTitles {
        // A caller-supplied genre replaces the default kids genre query.
        val genreQuery = genreId?.toString() ?: kidsGenreQuery(media)
        val isMovie = media == "movie"
        val response = api.discover(
            media = media,
            page = page,
            genres = genreQuery,
            sortBy = sortBy,
            includeAdult = false,
            certificationCountry = if (isMovie) "US" else null,
            certificationLte = if (isMovie) "PG" else null,
        )
        val gated = response.results.filter { isKidsSafe(it, media) }
        return PagedTitles(response.page, response.totalPages.coerceIn(1, 500), releasedTitles(gated, media))
    }

    /** Pipe-joined (OR) TMDB genre ids for a kids discover query. */
    private fun kidsGenreQuery(media: String): String =
        if (media == "tv") "16|10751|10762" else "16|10751"

    /** TMDB genre ids (Animation, Family, and Kids for TV) a kids-safe title may carry. */
    private fun kidsGenreIds(media: String): Set<Int> =
        if (media == "tv") setOf(16, 10751, 10762)
        else setOf(16, 10751)

    private fun isKidsSafe(dto: TitleDto, fallbackMedia: String): Boolean {
        if (dto.adult) return false // TMDB's adult flag — always out
        // Rows without a known media type are judged against the caller's media.
        val itemMedia = when (dto.mediaType) {
            "tv" -> "tv"
            "movie" -> "movie"
            else -> fallbackMedia
        }
        val ids = dto.genreIds
        // Titles without genre ids are kept; otherwise one kids genre is required.
        return ids.isEmpty() || ids.any { it in kidsGenreIds(itemMedia) }
    }

    /** Resolves AniList entries to TMDB titles concurrently, dropping unmatched ones. */
    private suspend fun resolveAnime(items: List<AniListMedia>): List<Title> = coroutineScope {
        // Results keep AniList order, minus the unmatched entries.
        items.map { media -> async { resolveTmdb(media) } }.awaitAll().filterNotNull()
    }

    internal suspend fun resolveTmdb(media: AniListMedia): Title? {
        // Only successful matches are cached, so an entry with no TMDB match is searched again on
        // every call.
        animeTmdbCache[media.id]?.let { return it }
        // The English title is tried before romaji; duplicates are dropped so one query is never
        // searched twice.
        val queries = listOfNotNull(media.title?.english, media.title?.romaji)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val preferMovie = media.format == "MOVIE"
        // seasonYear takes priority over the start date's year.
        val year = media.seasonYear ?: media.startDate?.year
        for (query in queries) {
            // A failed search counts as no hits, so the next query is still tried.
            val hits = runCatching { api.search(query).results }.getOrDefault(emptyList())
            val best = pickTmdb(hits, preferMovie, year) ?: continue
            // The title takes the preferred type even when the chosen hit came from the other-type
            // fallback in pickTmdb.
            return toTitle(best, if (preferMovie) "movie" else "tv").also { animeTmdbCache[media.id] = it }
        }
        return null
    }

    private fun pickTmdb(hits: List<TitleDto>, preferMovie: Boolean, year: Int?): TitleDto? {
        val playable = hits.filter(::isPlayableSearchHit)
        val wantType = if (preferMovie) "movie" else "tv"
        // When no playable hit has the wanted type, any playable hit becomes a candidate.
        val candidates = playable.filter { it.mediaType == wantType }.ifEmpty { playable }
        // Prefer an exact release-year match, then one within a year, else the first
        // candidate.
        if (year != null) {
            candidates.firstOrNull { releaseYear(it) == year }?.let { return it }
            // With year 2019, a 2018 or 2020 release matches here.
            candidates.firstOrNull { val y = releaseYear(it); y != null && abs(y - year) <= 1 }?.let { return it }
        }
        return candidates.firstOrNull()
    }

    /**
     * "2019-04-06" gives 2019; a short or non-numeric date gives null.
     */
    private fun releaseYear(dto: TitleDto): Int? =
        (dto.releaseDate ?: dto.firstAirDate)?.take(4)?.toIntOrNull()
}
