package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.EpisodeDrop
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.data.remote.TmdbApiService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

class DalmetixRepository(
    private val api: TmdbApiService,
    private val preferences: PreferencesRepository,
) {

    suspend fun becauseYouWatched(limit: Int): Pair<String, List<Title>>? {
        if (kidsMode()) return null
        // The anchor is the first continue entry that is a show or a movie.
        val anchor = preferences.continueFlow.first()
            .firstOrNull { it.media == "tv" || it.media == "movie" }
            ?: return null
        val similar = runCatching { details(anchor.media, anchor.id).similar }.getOrDefault(emptyList())
        val picks = similar.filter { it.id != anchor.id && !it.posterUrl.isNullOrBlank() }.take(limit)
        if (picks.isEmpty()) return null
        return "Because you watched ${anchor.name}" to picks
    }

    suspend fun comingSoon(limit: Int = 16): List<Title> {
        if (kidsMode()) return emptyList()
        val today = LocalDate.now()
        val weekEnd = today.plusDays(30)
        val movies = runCatching {
            api.upcoming("PH").results.mapNotNull { it.toBrowseTitle("movie") }
        }.getOrDefault(emptyList())
        // TV shows whose first air date falls between today and the end of the window
        val shows = runCatching {
            api.discover(
                media = "tv",
                page = 1,
                sortBy = "first_air_date.asc",
                includeAdult = false,
                firstAirDateGte = today.toString(),
                firstAirDateLte = weekEnd.toString(),
            ).results.mapNotNull { it.toBrowseTitle("tv") }
        }.getOrDefault(emptyList())
        return (movies + shows)
            .filter { !it.isReleased && !it.posterUrl.isNullOrBlank() }
            .distinctBy { "${it.media}-${it.id}" }
            .take(limit)
    }

    suspend fun watchlistEpisodeDrops(): List<EpisodeDrop> {
        if (kidsMode()) return emptyList()
        val today = LocalDate.now()
        val weekStart = today.minusDays(7)
        val fmt = DateTimeFormatter.ISO_LOCAL_DATE
        // Merges the watchlist and continue lists with the first copy kept per id, and caps them
        // at 24 shows. Each show needs up to two requests, so this allows up to 48 concurrent
        // calls.
        val pool = (preferences.watchlistFlow.first() + preferences.continueFlow.first())
            .filter { it.media == "tv" }
            .distinctBy { it.id }
            .take(24)
        return coroutineScope {
            pool.map { show ->
                async {
                    // If the details lookup fails, only this show is dropped and the rest of the
                    // list still loads.
                    val d = runCatching { details(show.media, show.id) }.getOrNull() ?: return@async null
                    if (d.seasons.isEmpty()) return@async null
                    // Only the highest non-special season is fetched, so episodes from earlier
                    // seasons never count as drops.
                    val lastSeason = d.seasons.filter { !it.specials }.maxOf { it.seasonNumber }
                    val episodes = runCatching { api.season(show.id, lastSeason).episodes }
                        .getOrDefault(emptyList())
                    val upcoming = episodes
                        .mapNotNull { ep ->
                            val raw = ep.airDate?.take(10)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            val air = runCatching { LocalDate.parse(raw, fmt) }.getOrNull() ?: return@mapNotNull null
                            air to ep
                        }
                        .filter { (air, _) -> !air.isBefore(weekStart) && !air.isAfter(today) }
                        .sortedByDescending { (air, _) -> air }
                        .firstOrNull()
                        ?: return@async null
                    val (air, ep) = upcoming
                    EpisodeDrop(
                        show = Title(
                            id = show.id, media = show.media, name = show.name,
                            posterUrl = show.posterUrl, year = show.year.ifBlank { d.year },
                            overview = show.overview,
                        ),
                        phase = if (air.isAfter(today)) "premiering" else "dropped",
                        airDate = air.format(fmt),
                        seasonNumber = lastSeason,
                        episodeNumber = ep.episodeNumber,
                        episodeName = ep.name,
                    )
                }
            }.awaitAll().filterNotNull()
        }
    }

    suspend fun animeBrowseShelves(): List<CatalogShelf> = coroutineScope {
        if (kidsMode()) return@coroutineScope emptyList()
        val shelves = listOf(
            AnimeShelf.Trending to "Trending",
            AnimeShelf.Season to "This season",
            AnimeShelf.Popular to "Popular",
            AnimeShelf.Movies to "Movies",
        )
        shelves.map { (shelf, title) ->
            async { loadAnimeShelf(title, shelf) }
        }.awaitAll().filter { it.titles.isNotEmpty() }
    }
}
