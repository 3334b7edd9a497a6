package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CastMember
import com.dalmetix.mobile.data.model.PagedTitles
import com.dalmetix.mobile.data.model.SeasonInfo
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.remote.TmdbApiService
import com.dalmetix.mobile.data.remote.TmdbConfig

class DalmetixRepository(
    private val api: TmdbApiService,
) {
    // ── Live search — multi across movies + TV + people, so a typed name
    //    surfaces the matching person AND their works.

    suspend fun search(query: String, page: Int = 1): PagedTitles {
        val result = api.search(query = query, page = page)
        // TMDB multi-search returns "person" rows too — only playable hits
        // are kept as titles, but on the first page the best matching person
        // is used to pull their filmography as extra titles.
        val playable = result.results.filter { isPlayableSearchHit(it) }
        // Only the first page picks a person, so later pages don't repeat the filmography.
        val topPerson = if (page <= 1) pickSearchPerson(query, result.results) else null
        val people = personFilmography(topPerson)
        // The filmography goes first when the query names that person.
        val ordered = if (topPerson != null && matchesSearchName(topPerson, query)) {
            people + playable
        } else {
            playable + people
        }
        // The key joins media type and id because a movie and a TV show can share an id, so
        // movie-550 and tv-550 both stay. distinctBy keeps the first copy, so the ordering above
        // decides which duplicate survives.
        val titles = ordered
            .distinctBy { "${it.mediaType.orEmpty()}-${it.id}" }
            .filter { title ->
                if (kidsMode()) {
                    // In kids mode a hit with no genre ids is dropped before the safety check, so
                    // an unclassified title never passes.
                    if (title.genreIds.isEmpty()) return@filter false
                    isKidsSafe(title, title.mediaType ?: "movie")
                } else {
                    true
                }
            }
            .mapNotNull { title ->
                toBrowseTitle(title, fallbackMedia = title.mediaType ?: "movie")
            }
        return PagedTitles(
            page = result.page,
            totalPages = result.totalPages.coerceIn(1, 500),
            results = titles,
        )
    }

    // ── Discover / home rails (browse-only) — only RELEASED titles, so
    //    the rails never show unreleased entries.

    suspend fun topRated(media: String): List<Title> {
        // Kids mode skips the regular endpoint and serves kids discover results sorted by rating
        // instead.
        if (kidsMode()) {
            return kidsDiscover(media = media, sort = "vote_average.desc").results
        }
        val response = api.topRated(media)
        return releasedTitles(response.results, media)
    }

    suspend fun nowPlaying(): List<Title> {
        if (kidsMode()) {
            return kidsDiscover(media = "movie", sort = "primary_release_date.desc").results
        }
        val response = api.nowPlaying()
        return releasedTitles(response.results, "movie")
    }

    suspend fun onTheAir(): List<Title> {
        if (kidsMode()) {
            return kidsDiscover(media = "tv", sort = "first_air_date.desc").results
        }
        val response = api.onTheAir()
        return releasedTitles(response.results, "tv")
    }

    // ── Title logo.

    /** English wordmark logo URL for a title. */
    suspend fun titleLogoUrl(media: String, id: Int): String? {
        val images = api.images(media, id)
        return TmdbConfig.logoUrl(pickEnglishLogoPath(images.logos))
    }

    // ── Details in browse-only mode — includes TV seasons.

    suspend fun details(media: String, id: Int): TitleDetails {
        val dto = api.details(media, id)
        val title = toTitle(dto, media)
        val runtime = if (media == "tv") {
            val seasons = dto.numberOfSeasons?.let { "$it season${if (it == 1) "" else "s"}" }
            val perEpisode = dto.episodeRunTime.firstOrNull()?.let { "$it min/ep" }
            // Gives e.g. "3 seasons · 45 min/ep", or just "1 season" when no episode runtime is
            // listed. It is an empty string when neither is known.
            listOfNotNull(seasons, perEpisode).joinToString(" · ")
        } else {
            dto.runtime?.let { "$it min" }.orEmpty()
        }
        val similar = dto.similar?.results.orEmpty()
            .filter { title -> !kidsMode() || isKidsSafe(title, media) }
            .let { releasedTitles(it, media) }
        val trailerKey = pickYoutubeTrailerKey(dto.videos?.results ?: emptyList())
        // "Director" =
        //   1. crew.job == "Director"
        //   2. fall back to crew.job == "Executive Producer" when no
        //      Director is listed.
        val director = dto.credits?.crew
            ?.firstOrNull { it.job.equals("Director", ignoreCase = true) }
            ?.name
            .orEmpty()
        // The executive producer is used only when no director name was found or it is blank.
        val directorOrEp = director.ifBlank {
            dto.credits?.crew
                ?.firstOrNull { it.job.equals("Executive Producer", ignoreCase = true) }
                ?.name
                .orEmpty()
        }
        // Full genre list joined with " · ".
        val genres = dto.genres
            .joinToString(" · ") { it.name }
        // TV seasons — drop TMDB "Specials" (season 0).
        val seasons = dto.seasons
            .filter { it.seasonNumber > 0 }
            .map {
                SeasonInfo(
                    seasonNumber = it.seasonNumber,
                    name = it.name ?: "Season ${it.seasonNumber}",
                    episodeCount = it.episodeCount,
                )
            }
        // TMDB `credits.cast` is ordered by importance; the first 16 are kept.
        val cast = dto.credits?.cast.orEmpty().take(16).map { member ->
            CastMember(
                name = member.name,
                character = member.character.orEmpty(),
                profileUrl = TmdbConfig.profileUrl(member.profilePath),
            )
        }
        return TitleDetails(
            title = title,
            runtimeLabel = runtime,
            genreLabel = genres,
            seasons = seasons,
            cast = cast,
            director = directorOrEp,
            trailerKey = trailerKey,
            similar = similar,
        )
    }

}
