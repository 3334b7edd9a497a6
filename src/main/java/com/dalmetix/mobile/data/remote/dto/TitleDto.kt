package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of a TMDB list, search or credits response. Multi-search also returns "person" rows
 * (name and knownForDepartment set), and crew credits carry job. Every field has a default, so
 * absent keys decode as null, 0, false or an empty list.
 */
@Serializable
data class TitleDto(
    val id: Int = 0,
    @SerialName("media_type") val mediaType: String? = null,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double = 0.0,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("original_language") val originalLanguage: String? = null,
    val adult: Boolean = false,
    val video: Boolean = false,
    @SerialName("genre_ids") val genreIds: List<Int> = emptyList(),
    val popularity: Double = 0.0,
    @SerialName("known_for_department") val knownForDepartment: String? = null,
    val job: String? = null,
)
