/*
 * Builds a genre's catalog page by running three discover queries for page 1 concurrently:
 * top-rated with at least 80 votes, newest and most popular. Hero banners come from the top and
 * newest results, and a shelf is made from each non-empty result. The popular page is also
 * returned whole.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.model.Title
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun DalmetixRepository.genreCatalogShelves(
    media: String,
    genre: CatalogGenre,
): Triple<List<CatalogHero>, List<CatalogShelf>, PagedTitles> = coroutineScope {
    // Any media other than "tv" sorts by release date.
    val newestSort = if (media == "tv") "first_air_date.desc" else "primary_release_date.desc"
    // A failed fetch falls back to an empty page so the other shelves still load.
    val topDeferred = async {
        runCatching { discoverPage(media, genre.id, page = 1, sortBy = "vote_average.desc", minVotes = 80) }
            .getOrElse { PagedTitles(page = 1, totalPages = 1, results = emptyList()) }
    }
    val newestDeferred = async {
        runCatching { discoverPage(media, genre.id, page = 1, sortBy = newestSort) }
            .getOrElse { PagedTitles(page = 1, totalPages = 1, results = emptyList()) }
    }
    val popularDeferred = async {
        runCatching { discoverPage(media, genre.id, page = 1, sortBy = "popularity.desc") }
            .getOrElse { PagedTitles(page = 1, totalPages = 1, results = emptyList()) }
    }
    val topTitles = topDeferred.await()
    val newestTitles = newestDeferred.await()
    val popularTitles = popularDeferred.await()
    // Top and newest picks are combined by interleave, and each hero is labelled with its source.
    // distinctBy on media plus id keeps only the first hero for a title found in both lists.
    val heroes = interleave(
        pickHeroes(topTitles.results, 4).map { CatalogHero(it, "TOP ${genre.name.uppercase()}") },
        pickHeroes(newestTitles.results, 4).map { CatalogHero(it, "NEW ${genre.name.uppercase()}") },
    )
        .distinctBy { hero -> "${hero.title.media}-${hero.title.id}" }
    // A page that is empty, including a failed fetch, gives no shelf, so there are zero to three
    // shelves in the order top, new, popular.
    val shelves = listOfNotNull(
        topTitles.results.takeIf(List<Title>::isNotEmpty)
            ?.let { CatalogShelf("Top ${genre.name}", it, "top-${genre.id}", genre.id) },
        newestTitles.results.takeIf(List<Title>::isNotEmpty)
            ?.let { CatalogShelf("New ${genre.name}", it, "new-${genre.id}", genre.id) },
        popularTitles.results.takeIf(List<Title>::isNotEmpty)
            ?.let { CatalogShelf("Popular ${genre.name}", it, "popular-${genre.id}", genre.id) },
    )
    Triple(heroes, shelves, popularTitles)
}
