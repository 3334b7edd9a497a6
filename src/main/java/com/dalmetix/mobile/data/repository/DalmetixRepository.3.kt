package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.TmdbApiService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class DalmetixRepository(private val api: TmdbApiService) {


    /**
     * Builds the shelf list for one media type in a fixed order: "Trending", the [middle]
     * shelves, "Top rated", the [tail] shelves and finally the shelves for the requested
     * [genres]. Empty Trending, Top rated and genre shelves and null extra shelves are skipped.
     */
    private suspend fun browseShelves(
        media: String,
        genres: List<String>,
        middle: List<Deferred<CatalogShelf?>>,
        tail: List<Deferred<CatalogShelf?>>,
    ): List<CatalogShelf> = kotlinx.coroutines.coroutineScope {
        // Start the genre lookup, Trending and Top rated requests in parallel, then stitch the
        // shelves together in a fixed order regardless of which network call returns first.
        val genreListDeferred = async { genreList(media) }
        val trendingDeferred = async { trendingTitles(media) }
        val topRatedDeferred = async { ratedTitles(media) }

        // Matching ignores case, and shelf order follows genreList's order, not the order of
        // [genres]. Requested names with no matching genre are silently dropped.
        val genreShelfDeferreds = genreListDeferred.await()
            .filter { grouped -> genres.any { it.equals(grouped.name, ignoreCase = true) } }
            .map { grouped -> async { namedShelf(grouped, media) } }

        val genreShelves = genreShelfDeferreds.awaitAll()
        val assembled = mutableListOf<CatalogShelf>()
        trendingDeferred.await().takeIf { it.isNotEmpty() }?.let { assembled.add(CatalogShelf("Trending", it, "trending")) }
        // The caller starts the middle and tail deferreds. They are awaited here in list order, so
        // a slow early shelf holds back later ones even if they already finished.
        middle.forEach { it.await()?.let { shelf -> assembled.add(shelf) } }
        topRatedDeferred.await().takeIf { it.isNotEmpty() }?.let { assembled.add(CatalogShelf("Top rated", it, "top-rated")) }
        tail.forEach { it.await()?.let { shelf -> assembled.add(shelf) } }
        genreShelves.filter { it.titles.isNotEmpty() }.forEach { assembled.add(it) }
        assembled
    }

    /**
     * "New this month" — movies released so far this month (from the first of the month
     * through today), most popular first. In kids mode the kid-safe discover list sorted by
     * newest release is used instead.
     */
    suspend fun newThisMonth(): List<Title> {
        val today = java.time.LocalDate.now()
        val monthStart = today.withDayOfMonth(1).toString()
        val todayIso = today.toString()
        if (kidsMode()) {
            return kidsDiscover("movie", sort = "primary_release_date.desc").results
        }
        val page = api.discover(
            media = "movie", page = 1, sortBy = "popularity.desc", includeAdult = false,
            primaryReleaseDateGte = monthStart,
            primaryReleaseDateLte = todayIso,
        )
        return page.results.releasedTitles("movie")
    }

    /**
     * Picks hero titles among the released ones, preferring those with backdrop artwork;
     * deterministic for a given list.
     */
    fun pickHeroes(titles: List<Title>, limit: Int): List<Title> {
        // If no released title has a backdrop, all released titles are used instead. If none are
        // released, the result is empty. Input order is kept either way.
        return titles.filter { it.isReleased }
            .filter { !it.backdropUrl.isNullOrBlank() }
            .ifEmpty { titles.filter { it.isReleased } }
            .take(limit)
    }

    /**
     * Alternates elements from the two lists, then appends whatever remains of the longer one. For
     * example, [a, b, c] and [x] give [a, x, b, c].
     */
    private fun <T> interleave(first: List<T>, second: List<T>): List<T> {
        val out = ArrayList<T>(first.size + second.size)
        val max = maxOf(first.size, second.size)
        for (i in 0 until max) {
            if (i < first.size) out.add(first[i])
            if (i < second.size) out.add(second[i])
        }
        return out
    }

}
