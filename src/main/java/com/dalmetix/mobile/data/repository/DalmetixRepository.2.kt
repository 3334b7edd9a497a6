package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.remote.TmdbApiService
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class DalmetixRepository(
    private val api: TmdbApiService,
) {

    suspend fun discoverPage(
        media: String,
        genreId: Int,
        page: Int,
        sortBy: String,
        voteCountGte: Int?,
    ): PagedTitles {
        // Kids mode takes precedence over the caller's vote-count filter, which is never passed to
        // kidsDiscover.
        if (kidsMode()) {
            // Kids mode only keeps the genre when it is one of the allowed kids genres.
            val kidsGenres = kidsGenreIds(media)
            val kidsGenre = if (kidsGenres.contains(genreId)) genreId else null
            return kidsDiscover(media, page, sortBy, kidsGenre)
        }
        val dto = api.discover(
            media = media,
            page = page,
            genres = genreId.toString(),
            sortBy = sortBy,
            voteCountGte = voteCountGte,
        )
        // Page count is clamped to 1..500.
        return PagedTitles(dto.page, dto.totalPages.coerceIn(1, 500), dto.results.releasedTitles(media))
    }

    // ── Browse shelves ─────────────────────

    suspend fun catalogBrowseShelves(media: String): List<CatalogShelf> = coroutineScope {
        // Any media value other than "movie" gets the TV shelves.
        if (media == "movie") movieBrowseShelves() else tvBrowseShelves()
    }

    suspend fun movieBrowseShelves(): List<CatalogShelf> = coroutineScope {
        // The shelf requests run concurrently inside coroutineScope, so if one fails the others
        // are cancelled and the exception propagates to the caller.
        browseShelves(
            "movie",
            listOf("Action", "Horror", "Comedy"),
            listOf(
                async { CatalogShelf("Popular", discoverPage("movie", 0, 1, "popularity.desc", null).items) },
                async { CatalogShelf("Top Rated", discoverPage("movie", 0, 1, "vote_average.desc", 300).items) },
                async { CatalogShelf("New Releases", discoverPage("movie", 0, 1, "primary_release_date.desc", 50).items) },
            ),
        )
    }

    suspend fun tvBrowseShelves(): List<CatalogShelf> = coroutineScope {
        browseShelves(
            "tv",
            listOf("Drama", "Comedy", "Crime"),
            listOf(
                async { CatalogShelf("Popular", discoverPage("tv", 0, 1, "popularity.desc", null).items) },
                async { CatalogShelf("Top Rated", discoverPage("tv", 0, 1, "vote_average.desc", 300).items) },
            ),
            listOf(
                async { CatalogShelf("New Episodes", discoverPage("tv", 0, 1, "first_air_date.desc", 50).items) },
            ),
        )
    }

    suspend fun genreCatalogShelves(
        media: String,
        genre: CatalogGenre,
    ): Triple<List<CatalogHero>, List<CatalogShelf>, PagedTitles> = coroutineScope {
        // Both genre requests start before either is awaited, so the two run concurrently.
        val popular = async { discoverPage(media, genre.id, 1, "popularity.desc", null) }
        val topRated = async { discoverPage(media, genre.id, 1, "vote_average.desc", 200) }
        // The popular page serves twice: its items fill the first shelf, and the page itself is
        // returned as the third element.
        val page = popular.await()
        // The hero list is always empty here.
        Triple(
            emptyList<CatalogHero>(),
            listOf(
                CatalogShelf("Popular " + genre.name, page.items),
                CatalogShelf("Top Rated " + genre.name, topRated.await().items),
            ),
            page,
        )
    }
}
