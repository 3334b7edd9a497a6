package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TrailerClip
import com.dalmetix.mobile.data.remote.TmdbApiService
import com.dalmetix.mobile.data.remote.TmdbConfig
import com.dalmetix.mobile.data.remote.dto.LogoImageDto
import com.dalmetix.mobile.data.remote.dto.TitleDetailsDto
import com.dalmetix.mobile.data.remote.dto.TitleDto
import com.dalmetix.mobile.data.remote.dto.VideoDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Helpers that filter and map TMDB search hits and details into titles, mix trailer
// candidates, and pick the trailer video and the English wordmark logo.
class DalmetixRepository(
    private val api: TmdbApiService,
    private val extraTitlePattern: Regex,
) {

    // A search hit counts only if it is a dated, non-adult movie or show with a poster
    // and no extra-content wording in its title, name or overview.
    private fun TitleDto.isPlayableSearchHit(): Boolean {
        if (mediaType != "movie" && mediaType != "tv") return false
        if (posterPath.isNullOrBlank()) return false
        val date = releaseDate ?: firstAirDate ?: ""
        // Requires at least a four-character year, because titles take their year from the first
        // four characters of the date.
        if (date.length < 4) return false
        if (video) return false
        if (adult) return false
        val text = "${title.orEmpty()} ${name.orEmpty()} ${overview.orEmpty()}"
        return !extraTitlePattern.containsMatchIn(text)
    }

    private fun List<TitleDto>.releasedTitles(media: String): List<Title> =
        mapNotNull { it.toBrowseTitle(media) }.filter { it.isReleased }

    private fun TitleDto.toBrowseTitle(fallbackMedia: String): Title? {
        if (posterPath.isNullOrBlank()) return null
        return toTitle(fallbackMedia)
    }

    private fun TitleDto.toTitle(fallbackMedia: String): Title {
        // A dated record without a movie title is a show even when the media type is missing.
        val media = when {
            mediaType == "tv" -> "tv"
            // A record with a first-air date but no movie title is treated as a show.
            !firstAirDate.isNullOrBlank() && title.isNullOrBlank() -> "tv"
            mediaType == "movie" -> "movie"
            else -> fallbackMedia
        }
        val date = releaseDate ?: firstAirDate ?: ""
        return Title(
            id,
            media,
            title ?: name ?: "Untitled",
            overview.orEmpty(),
            TmdbConfig.posterUrl(posterPath),
            TmdbConfig.backdropUrl(backdropPath),
            voteAverage,
            date.take(4),
            releaseDate = date.take(10),
            originalLanguage = originalLanguage.orEmpty(),
        )
    }

    private fun TitleDetailsDto.toTitle(media: String): Title {
        val date = releaseDate ?: firstAirDate ?: ""
        return Title(
            id,
            media,
            title ?: name ?: "Untitled",
            overview.orEmpty(),
            TmdbConfig.posterUrl(posterPath),
            TmdbConfig.backdropUrl(backdropPath),
            voteAverage,
            date.take(4),
            imdbId ?: externalIds?.imdbId ?: "",
            date.take(10),
            originalLanguage.orEmpty(),
        )
    }

    /**
     * The three pages load concurrently. If any request throws, the others are cancelled and the
     * exception propagates.
     */
    suspend fun trailerCandidatePage(page: Int): List<Title> = coroutineScope {
        val movies = async { api.popularMovies(page).results.releasedTitles("movie") }
        val shows = async { api.popularTv(page).results.releasedTitles("tv") }
        val anime = async { api.discoverAnime(page).results.releasedTitles("tv") }
        weightedTrailerMix(movies.await(), shows.await(), anime.await())
    }

    // Roughly seven movies, two shows and one anime title per ten slots; when a queue runs
    // dry the others fill in. Duplicates by media and id are dropped.
    private fun weightedTrailerMix(movies: List<Title>, shows: List<Title>, anime: List<Title>): List<Title> {
        // Shuffling gives each call a different order within each source.
        val movieQueue = movies.shuffled().toMutableList()
        val showQueue = shows.shuffled().toMutableList()
        val animeQueue = anime.shuffled().toMutableList()
        val mixed = ArrayList<Title>(movieQueue.size + showQueue.size + animeQueue.size)
        var slot = 0
        while (movieQueue.isNotEmpty() || showQueue.isNotEmpty() || animeQueue.isNotEmpty()) {
            val source = when {
                // Slot positions 0-6 of every ten take a movie, 7-8 a show and 9 an anime title. A
                // movie is also taken in any slot once both other queues are empty.
                movieQueue.isNotEmpty() && (slot % 10 < 7 || (showQueue.isEmpty() && animeQueue.isEmpty())) -> movieQueue
                // A show also takes slot 9 when the anime queue is empty.
                showQueue.isNotEmpty() && (slot % 10 < 9 || animeQueue.isEmpty()) -> showQueue
                animeQueue.isNotEmpty() -> animeQueue
                movieQueue.isNotEmpty() -> movieQueue
                showQueue.isNotEmpty() -> showQueue
                else -> break
            }
            mixed += source.removeAt(0)
            slot++
        }
        // Shows and anime are both tagged "tv", so a title that is in both the popular and the
        // anime lists appears once. The first occurrence keeps its mixed position.
        return mixed.distinctBy { "${it.media}-${it.id}" }
    }

    suspend fun resolveTrailer(title: Title): TrailerClip? {
        // Any failure while fetching videos is treated as having no videos, so the result is null
        // rather than an error.
        val videos = runCatching { api.videos(title.media, title.id).results }.getOrDefault(emptyList())
        val key = pickYoutubeTrailerKey(videos) ?: return null
        return TrailerClip(title, key)
    }

    // Prefers an official "Official Trailer", then the last official trailer, the last
    // trailer, the first teaser and finally any YouTube video.
    private fun pickYoutubeTrailerKey(videos: List<VideoDto>): String? {
        val youtube = videos.filter { it.site.equals("YouTube", ignoreCase = true) && !it.key.isNullOrBlank() }
        val trailers = youtube.filter { it.type.equals("Trailer", ignoreCase = true) }
        return trailers.firstOrNull { it.official && it.name.orEmpty().contains("Official Trailer", ignoreCase = true) }?.key
            ?: trailers.lastOrNull { it.official }?.key
            ?: trailers.lastOrNull()?.key
            ?: youtube.firstOrNull { it.type.equals("Teaser", ignoreCase = true) }?.key
            ?: youtube.firstOrNull()?.key
    }

    // Narrows English logos to PNGs, then to wide wordmarks, keeping the wider set
    // whenever a narrowing step would leave nothing.
    private fun pickEnglishLogoPath(logos: List<LogoImageDto>): String? {
        val english = logos.filter { it.language.equals("en", ignoreCase = true) && !it.filePath.isNullOrBlank() }
        if (english.isEmpty()) return null
        val pngs = english.filter { it.filePath.orEmpty().endsWith(".png", ignoreCase = true) }
        val preferred = pngs.ifEmpty { english }
        val wide = preferred.filter { it.isWideWordmark() }
        return wide.ifEmpty { preferred }
            .maxWithOrNull(compareBy<LogoImageDto> { it.width }.thenBy { it.aspectRatio })
            ?.filePath
    }

    private fun LogoImageDto.isWideWordmark(): Boolean {
        val ratio = when {
            // A given aspect ratio wins. Otherwise it is computed from the size, e.g. 500×200
            // gives 2.5, which counts as wide. An unknown size gives 0, which never does.
            aspectRatio > 0.0 -> aspectRatio
            width > 0 && height > 0 -> width.toDouble() / height
            else -> 0.0
        }
        return ratio >= 1.5
    }
}
