/*
 * Builds one page of trailer candidates by fetching movies, shows and anime concurrently, then
 * passing the three lists to weightedTrailerMix. Each fetch falls back to an empty list on
 * failure, so one failing source never fails the whole page.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AnimeShelf
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun DalmetixRepository.trailerCandidatePage(page: Int): List<Title> = coroutineScope {
    val safePage = page.coerceAtLeast(1)
    val movies = async {
        val popular = runCatching { popularPage("movie", safePage).results }.getOrDefault(emptyList())
        // Adds top-rated movies; the merge with popular results is deduplicated by media and id,
        // so a title in both lists appears once.
        val extra = runCatching {
            if (kidsMode()) {
                kidsDiscover("movie", safePage, "vote_average.desc").results
            } else {
                api.discover(
                    media = "movie",
                    page = safePage,
                    sortBy = "vote_average.desc",
                ).results.releasedTitles("movie")
            }
        }.getOrDefault(emptyList())
        (popular + extra).distinctBy { "${it.media}-${it.id}" }
    }
    val shows = async {
        runCatching { popularPage("tv", safePage).results }
            .getOrDefault(emptyList())
            .take(8)
    }
    val anime = async {
        // Anime only appears on every fourth page, never in kids mode.
        if (kidsMode() || safePage % 4 != 0) return@async emptyList<Title>()
        // Rotates shelves by anime page: page 8 gives 8/4 = 2 and Season, page 16 gives 4 % 4 = 0
        // and Trending.
        val shelf = when (safePage / 4 % 4) {
            1 -> AnimeShelf.Popular
            2 -> AnimeShelf.Season
            3 -> AnimeShelf.Movies
            else -> AnimeShelf.Trending
        }
        // The anime page is safePage / 4, so page 8 requests anime page 2.
        runCatching { animePage(shelf, (safePage / 4).coerceAtLeast(1)).results }
            .getOrDefault(emptyList())
            .take(3)
    }
    weightedTrailerMix(movies.await(), shows.await(), anime.await())
}
