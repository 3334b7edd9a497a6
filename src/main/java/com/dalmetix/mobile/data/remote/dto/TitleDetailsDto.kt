package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A movie or TV details response. similar, videos, credits and external_ids are present only when
 * asked for through append_to_response; absent, they decode as null.
 */
@Serializable
data class TitleDetailsDto(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double = 0.0,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("original_language") val originalLanguage: String? = null,
    /** Movies only; shows carry their IMDb id in externalIds. */
    @SerialName("imdb_id") val imdbId: String? = null,
    @SerialName("external_ids") val externalIds: ExternalIdsDto? = null,
    @SerialName("number_of_seasons") val numberOfSeasons: Int? = null,
    @SerialName("episode_run_time") val episodeRunTime: List<Int> = emptyList(),
    val runtime: Int? = null,
    val genres: List<GenreDto> = emptyList(),
    val seasons: List<SeasonSummaryDto> = emptyList(),
    val similar: PagedResultsDto? = null,
    val videos: VideosDto? = null,
    val credits: CreditsDto? = null,
    @SerialName("last_episode_to_air") val lastEpisodeToAir: AirEpisodeDto? = null,
    @SerialName("next_episode_to_air") val nextEpisodeToAir: AirEpisodeDto? = null,
)
