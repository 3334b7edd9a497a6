package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AniListApi
import com.dalmetix.mobile.data.remote.TmdbApiService

/**
 * Data orchestration and business rules. ViewModels talk to this, not to Retrofit.
 */
class DalmetixRepository {

    internal val api: TmdbApiService = TmdbClient.create()
    private val aniList: AniListApi = AniListClient.create()

    // ---- Home -------------------------------------------------------------------------

    suspend fun trendingAnime(limit: Int): List<Title> {
        // Kids mode returns nothing before any network call.
        if (kidsMode()) return emptyList()
        val page = aniList.trending(page = 1)
        // Only the first limit items are resolved; a negative limit makes take throw.
        val items = page.media.take(limit)
        return resolveAnime(items)
    }

    suspend fun kdramaTitles(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val data = api.discover(
            media = "tv", page = 1,
            originCountry = "KR",
            originalLanguage = "ko",
            sortBy = "popularity.desc",
            includeAdult = false
        )
        return data.results.releasedTitles("tv").take(limit)
    }

    suspend fun disneyTitles(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val data = api.discover(
            media = "movie", page = 1,
            withCompanies = "2|3",
            sortBy = "popularity.desc",
            includeAdult = false
        )
        return data.results.releasedTitles("movie").take(limit)
    }

    suspend fun topPhilippines(limit: Int = 10): List<Title> {
        if (kidsMode()) return emptyList()
        // Each discover call falls back to an empty list on its own, so one failing source still
        // leaves the other.
        val movies = runCatching {
            val data = api.discover(media = "movie", page = 1, sortBy = "popularity.desc", includeAdult = false,
                region = "PH", watchRegion = "PH", watchProviders = "flatrate|free|ads|rent|buy")
            data.results.releasedTitles("movie")
        }.getOrDefault(emptyList())
        val series = runCatching {
            val data = api.discover(media = "tv", page = 1, sortBy = "popularity.desc", includeAdult = false,
                region = "PH", watchProviders = "flatrate|free|ads|rent|buy")
            data.results.releasedTitles("tv")
        }.getOrDefault(emptyList())
        // Alternate movies and series, append the leftovers, then drop titles without a poster
        // and duplicates by media and id.
        val mixed = buildList {
            // With 3 movies and 5 series the order is M S M S M S S S.
            val pairCount = minOf(movies.size, series.size)
            for (index in 0 until pairCount) {
                add(movies[index])
                add(series[index])
            }
            addAll(movies.drop(pairCount))
            addAll(series.drop(pairCount))
        }.filter { !it.posterUrl.isNullOrBlank() }
            .distinctBy { "${it.media}-${it.id}" }
            .take(limit)
        // Below six titles the trending fallback runs instead. With a limit under 6 this check can
        // never pass, so the fallback always runs; a failed fallback returns the mixed list.
        if (mixed.size >= 6) return mixed
        return runCatching {
            api.trending(media = "all", region = "PH").results
                .filter { it.mediaType == "movie" || it.mediaType == "tv" }
                .mapNotNull { dto -> dto.toBrowseTitle(dto.mediaType ?: "movie") }
                .filter { it.isReleased() && !it.posterUrl.isNullOrBlank() }
                .distinctBy { "${it.media}-${it.id}" }
                .take(limit)
        }.getOrDefault(mixed)
    }

}
